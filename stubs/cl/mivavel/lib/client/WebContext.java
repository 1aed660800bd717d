/*
 * Declares the web context's methods for settings, mail, multicast, requests with a timeout, SQL
 * on a named pool and named shared values.
 */
package cl.mivavel.lib.client;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.SQLExecutor;
import cl.mivavel.lib.server.SharedBoolean;
import cl.mivavel.lib.server.SharedInteger;
import cl.mivavel.lib.server.SharedLong;
import cl.mivavel.lib.server.SharedString;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

/**
 * Stand-in for the framework library's web context: the services that a web server hands to REST
 * resources and WebSocket endpoints.
 */
public interface WebContext {
	Map<String, String> getProperties();

	String getProperty(String name, String defval);

	void sendMail(String sessionName, String subject, String text) throws Exception;

	void sendMulticast(String name, Serializable data) throws Exception;

	Message sendRequest(String destination, Serializable data, int timeout) throws Exception;

	<T> T executeSQL(String poolName, SQLExecutor<T> executor) throws SQLException, Exception;

	SharedBoolean getSharedBoolean(String name, boolean inival);

	SharedInteger getSharedInteger(String name, int inival);

	SharedLong getSharedLong(String name, long inival);

	SharedString getSharedString(String name, String inival);
}

package cl.mivavel.lib.server;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the framework library's unit of SQL work, run on a pooled connection.
 */
public interface SQLExecutor<T> {
	T execute(Connection conn) throws SQLException, Exception;
}

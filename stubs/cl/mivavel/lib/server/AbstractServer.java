package cl.mivavel.lib.server;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.util.Convert;

import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import network.NetworkServers;

/**
 * Stand-in for the framework side of an application of the message network, from the framework
 * library cl.mivavel.lib, which no registry serves. Requests to names that no listener of this
 * process serves go to the stand-in servers of package network.
 */
public abstract class AbstractServer {
	/*
	 * Application name.
	 */
	private final String name;
	/*
	 * Prefix of the application settings, the name in lower case and a dot.
	 */
	private final String prefix;
	/*
	 * Application settings.
	 */
	private final Map<String, String> properties;
	/*
	 * Logger.
	 */
	private final Logger logger;
	/*
	 * Listeners by service name.
	 */
	private final Map<String, List<RequestListener>> listeners;
	/*
	 * Shared values by type and name.
	 */
	private final Map<String, Object> sharedValues;

	protected AbstractServer(String name, Properties props) {
		Map<String, String> map;

		map = new HashMap<>();
		props.stringPropertyNames().forEach(key -> map.put(key, props.getProperty(key)));
		this.name = name;
		this.prefix = name.toLowerCase() + '.';
		this.properties = Map.copyOf(map);
		this.logger = Logger.getLogger(name);
		this.listeners = new ConcurrentHashMap<>();
		this.sharedValues = new ConcurrentHashMap<>();
	}

	public final String getName() {
		return name;
	}

	public final Map<String, String> getProperties() {
		return properties;
	}

	public final String getProperty(String name) {
		return properties.get(name);
	}

	public final String getProperty(String name, String defval) {
		return properties.getOrDefault(name, defval);
	}

	public final void info(String format, Object... args) {
		logger.info(String.format(format, args));
	}

	public final void severe(String format, Object... args) {
		logger.severe(String.format(format, args));
	}

	/**
	 * Adds a listener of the requests and multicasts sent to the service name.
	 */
	public final void addListener(String service, RequestListener listener) {
		listeners.computeIfAbsent(service, k -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/**
	 * Sends a request and waits for its reply: from a listener of this process, else from a stand-in
	 * server, else -404. No reply within the timeout gives -504, a listener that throws -500.
	 */
	public final Message sendRequest(String destination, Serializable data, int timeout) throws Exception {
		Message req, reply;
		List<RequestListener> lst;
		CompletableFuture<Message> future;

		req = Message.valueOf(data);
		req.putLabel(Message.Label.ServiceName, destination);
		req.setType(Message.Type.Request);
		if ((lst = listeners.get(destination)) == null || lst.isEmpty()) {
			return (reply = NetworkServers.answer(destination, req)) != null ? reply : errorReply(-404, "Service not found: " + destination);
		}
		future = new CompletableFuture<>();
		Thread.startVirtualThread(() -> {
			try {
				lst.get(0).handleRequest(new RequestEvent(req, future));
			} catch (Throwable exc) {
				future.complete(errorReply(-500, Convert.getMessages(exc)));
			}
		});
		try {
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException exc) {
			return errorReply(-504, "No reply from " + destination + " in " + timeout + " ms");
		}
	}

	/*
	 * Builds an error reply.
	 */
	private static Message errorReply(int status, String text) {
		Message msg;

		msg = Message.valueOf(text);
		msg.setType(Message.Type.Reply);
		msg.setStatus(status);
		return msg;
	}

	/**
	 * Hands the message to every listener of the name; nobody replies.
	 */
	public final void sendMulticast(String name, Message msg) {
		List<RequestListener> lst;

		if ((lst = listeners.get(name)) != null) {
			for (RequestListener rl : lst) {
				Thread.startVirtualThread(() -> {
					try {
						rl.handleRequest(new RequestEvent(msg, null));
					} catch (Exception exc) {
						logger.log(Level.SEVERE, "Multicast " + name + " failed", exc);
					}
				});
			}
		}
	}

	/**
	 * Sends a mail over SMTP with the settings <app>.mail.<session>.host, port, from and to.
	 */
	public final void sendMail(String session, String subject, String text) throws Exception {
		String pfx, host;
		Properties props;
		MimeMessage mm;

		pfx = prefix + "mail." + session + '.';
		if ((host = getProperty(pfx + "host")) == null) {
			throw new IllegalArgumentException("Unknown mail session: " + session);
		}
		props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", getProperty(pfx + "port", "25"));
		mm = new MimeMessage(Session.getInstance(props));
		mm.setFrom(getProperty(pfx + "from"));
		mm.setRecipients(jakarta.mail.Message.RecipientType.TO, getProperty(pfx + "to"));
		mm.setSubject(subject);
		mm.setText(text);
		Transport.send(mm);
	}

	/**
	 * Runs the executor on a connection of the pool's settings, <app>.sqlpool.<pool>.url, user and
	 * password, and returns its result.
	 */
	public final <T> T executeSQL(String pool, SQLExecutor<T> executor) throws Exception {
		String pfx, url;

		pfx = prefix + "sqlpool." + pool + '.';
		if ((url = getProperty(pfx + "url")) == null) {
			throw new IllegalArgumentException("Unknown SQL pool: " + pool);
		}
		try (Connection conn = DriverManager.getConnection(url, getProperty(pfx + "user"), getProperty(pfx + "password"))) {
			return executor.execute(conn);
		}
	}

	public final SharedBoolean getSharedBoolean(String name, boolean inival) {
		return (SharedBoolean) sharedValues.computeIfAbsent("Boolean:" + name, k -> new SharedBoolean(inival));
	}

	public final SharedInteger getSharedInteger(String name, int inival) {
		return (SharedInteger) sharedValues.computeIfAbsent("Integer:" + name, k -> new SharedInteger(inival));
	}

	public final SharedLong getSharedLong(String name, long inival) {
		return (SharedLong) sharedValues.computeIfAbsent("Long:" + name, k -> new SharedLong(inival));
	}

	public final SharedString getSharedString(String name, String inival) {
		return (SharedString) sharedValues.computeIfAbsent("String:" + name, k -> new SharedString(inival));
	}
}

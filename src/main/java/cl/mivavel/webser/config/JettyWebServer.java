/*
 * Builds an embedded Jetty server from a ServerConfig and exposes the owning ServerApp's services
 * to web code through WebContext. The constructor reads the configuration once. It creates one
 * connector per endpoint URI, then a ContextHandlerCollection holding the WebSocket, servlet, REST
 * and static-file contexts. That collection is wrapped outward by optional gzip, security, CORS,
 * QoS and statistics handlers. start and stop only drive that server. The other WebContext methods
 * check their arguments and forward to ServerApp, while nextInstanceName hands out names from a
 * counter that is safe across threads.
 */
package cl.mivavel.webser.config;

import cl.mivavel.lib.client.WebContext;
import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.server.SQLExecutor;
import cl.mivavel.lib.server.SharedBoolean;
import cl.mivavel.lib.server.SharedInteger;
import cl.mivavel.lib.server.SharedLong;
import cl.mivavel.lib.server.SharedString;
import cl.mivavel.webser.ServerApp;

import jakarta.servlet.DispatcherType;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.ee10.servlet.ResourceServlet;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.security.authentication.DigestAuthenticator;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.CrossOriginHandler;
import org.eclipse.jetty.server.handler.QoSHandler;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

public final class JettyWebServer implements WebContext {
	/*
	 * All dispatcher types.
	 */
	private static final EnumSet<DispatcherType> dispatcherTypes = EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD, DispatcherType.INCLUDE,
			DispatcherType.ERROR, DispatcherType.ASYNC);
	/*
	 * Statistics handler.
	 */
	private final StatisticsHandler statisticsHandler;
	/*
	 * Circular counter used to build instance names.
	 */
	private final AtomicInteger requestCounter;
	/*
	 * ServerApp where this instance belongs.
	 */
	private final ServerApp app;
	/*
	 * Web server name.
	 */
	private final String name;
	/*
	 * Jetty server instance
	 */
	private final Server server;

	/**
	 * Creates a new instance of JettyWebServer with the specified ServerApp.
	 *
	 * @param s ServerApp.
	 */
	public JettyWebServer(ServerApp s) {
		ServerConfig sc;
		List<URI> uriLst;

		app = s;
		name = s.getName();
		requestCounter = new AtomicInteger(-1);
		// ServerConfig receives this instance as well as the app; every later step reads its
		// settings from sc.
		sc = new ServerConfig(s, this);

		// Validate endpoint URI.
		if ((uriLst = sc.getEndpoints()) == null || uriLst.isEmpty()) {
			// An empty endpoint list is rejected just like null, because a server with no
			// connectors could not accept requests.
			throw new NullPointerException("Server endpoints not defined");
		}

		// Thread pool.
		{
			QueuedThreadPool tp = new QueuedThreadPool();

			// With virtual threads, the min, max and idle settings are not applied; each task gets
			// its own virtual thread instead.
			if (sc.isVirtualThreads()) {
				tp.setVirtualThreadsExecutor(Executors.newVirtualThreadPerTaskExecutor());
			} else {
				tp.setMinThreads(sc.getMinThreads());
				tp.setMaxThreads(sc.getMaxThreads());
				tp.setIdleTimeout(sc.getIdleThreadTimeout());
			}
			server = new Server(tp);
		}

		// Custom log file.
		{
			File finf;

			if ((finf = sc.getLogDirectory()) != null) {
				RequestLogWriter rlw;

				// Jetty's RequestLogWriter replaces the yyyy_MM_dd part with the current date,
				// which gives one file per day, e.g. "app-2024_01_31.log" for a server named
				// "app".
				rlw = new RequestLogWriter(new File(finf, name + "-yyyy_MM_dd.log").getPath());
				rlw.setTimeZone(TimeZone.getDefault().getID());
				// Daily files older than seven days are deleted by the writer.
				rlw.setRetainDays(7);
				server.setRequestLog(new CustomRequestLog(rlw, "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\""));
			}
		}

		HttpConfiguration httpCnf;

		// HTTP configuration, common to HTTP and HTTPS.
		httpCnf = new HttpConfiguration();
		httpCnf.setSendServerVersion(false);
		httpCnf.setSendDateHeader(true);

		// HTTP or HTTPS connectors.
		for (URI uri : uriLst) {
			boolean https;
			String host;
			ServerConnector sconn;
			HttpConnectionFactory hcf;

			// Any scheme other than "https", including null, is served as plain HTTP.
			if ((https = "https".equals(uri.getScheme()))) {
				SecureRequestCustomizer src;

				src = new SecureRequestCustomizer();
				src.setSniHostCheck(sc.isTlsSniCheck());
				httpCnf.addCustomizer(src);
			}
			// Created for both schemes; for HTTPS it becomes the protocol that decrypted traffic
			// is handed to.
			hcf = new HttpConnectionFactory(httpCnf);
			if (https) {
				SslContextFactory.Server scf;
				SslConnectionFactory scnf;
				String data, password;

				scf = new SslContextFactory.Server();
				if ((data = sc.getKeyStoreFile()) == null || data.isBlank()) {
					throw new NullPointerException("Missing 'KeyStoreFile' property");
				}
				// The path is resolved against the working directory and normalized, so relative
				// and ".." forms work.
				scf.setKeyStorePath(Path.of(data).toAbsolutePath().normalize().toString());
				if ((data = sc.getKeyStorePassword()) == null || data.isBlank()) {
					throw new NullPointerException("Missing 'KeyStorePassword' property");
				}
				// The configured value is passed through Codec.decrypt together with the property
				// name before Jetty receives it.
				scf.setKeyStorePassword(Codec.decrypt(data, "KeyStorePassword"));
				// A trust store is required only when clients must present certificates; without
				// this flag no client certificate is requested.
				if (sc.isNeedClientAuth()) {
					if ((data = sc.getTrustStoreFile()) == null || data.isBlank()) {
						throw new NullPointerException("Missing 'TrustStoreFile' property");
					}
					scf.setTrustStorePath(Path.of(data).toAbsolutePath().normalize().toString());
					// The trust-store password is optional: it is set only when the stored value
					// and its decrypted result are both non-blank.
					if ((data = sc.getTrustStorePassword()) != null && !data.isBlank()) {
						if ((password = Codec.decrypt(data, "TrustStorePassword")) != null && !password.isBlank()) {
							scf.setTrustStorePassword(password);
						}
					}
					scf.setNeedClientAuth(true);
				}
				// The next-protocol argument names the HTTP factory, so the TLS layer passes
				// decrypted bytes to HTTP handling.
				scnf = new SslConnectionFactory(scf, hcf.getProtocol());
				sconn = new ServerConnector(server, scnf, hcf);
			} else {
				sconn = new ServerConnector(server, hcf);
			}
			// Blank, wildcard IPv4 or wildcard IPv6 hosts leave the connector host unset, which
			// makes Jetty listen on all interfaces; any other host restricts listening to that
			// address.
			if ((host = uri.getHost()) != null && !host.isBlank() && !"0.0.0.0".equals(host) && !"::".equals(host)) {
				sconn.setHost(host);
			}
			sconn.setPort(uri.getPort());
			server.addConnector(sconn);
		}

		Handler hdl;
		ContextHandlerCollection chc;

		// Context handler.
		hdl = chc = new ContextHandlerCollection();

		// WebSockets.
		{
			Collection<WebSocketEndpoint> wsc;

			if ((wsc = sc.getWebsocketConfigs()) != null && !wsc.isEmpty()) {
				ContextHandler ch;

				// All WebSocket endpoints share the "/ws" context, so each endpoint path is
				// relative to it; an endpoint "/chat" is reached at "/ws/chat".
				ch = new ContextHandler("/ws");
				ch.setHandler(WebSocketUpgradeHandler.from(server, ch, (wsucfg) -> {
					for (WebSocketEndpoint wse : wsc) {
						// A new socket object is created by the endpoint for each upgrade, through
						// its createWebSocket method.
						wsucfg.addMapping(wse.getContextPath(), wse::createWebSocket);
					}
				}));
				ch.setDisplayName(name);
				chc.addHandler(ch);
				for (WebSocketEndpoint wse : wsc) {
					s.info("Added WebSocket with context=[/ws%s]", wse.getContextPath());
				}
			}
		}

		// Servlets (web apps).
		for (ServletConfig cfg : sc.getServletConfigs()) {
			String ctxpath;
			RequestHandler rh;
			ContextHandler ch;

			ctxpath = cfg.getContext();
			// Each servlet context gets its own RequestHandler, built with this instance and the
			// shared ServerConfig.
			rh = new RequestHandler(this, sc, cfg);
			ch = new ContextHandler(rh, ctxpath);
			ch.setDisplayName(name);
			chc.addHandler(ch);
			s.info("Added Servlet with context=[%s]", ctxpath);
		}

		// REST API.
		for (RestApiConfig rac : sc.getRestApiConfigs()) {
			String ctxpath;
			ServletContextHandler sch;
			ServletHolder shr;
			OidcConfig oidc;

			ctxpath = rac.getContext();
			sch = new ServletContextHandler(ctxpath, ServletContextHandler.NO_SESSIONS);
			// Stores this instance under a fixed attribute name so that code inside the Jersey
			// application can look up the WebContext.
			sch.setAttribute("cl.mivavel.lib.client.web.context", this);
			sch.setDisplayName(name);
			// Jersey's ServletContainer is given by class name and mapped to every path under the
			// context.
			shr = sch.addServlet("org.glassfish.jersey.servlet.ServletContainer", "/*");
			// The resource classes of this API are joined with ";" into the single init parameter
			// that Jersey reads, e.g. "a.B;c.D".
			shr.setInitParameter("jersey.config.server.provider.classnames", String.join(";", rac.getClassNames()));
			shr.setInitParameter("jersey.config.beanValidation.enableOutputValidationErrorEntity.server", "true");
			if ((oidc = rac.getOidc()) != null) {
				// Only APIs with OIDC configured get the authentication filter; the others are
				// served without it.
				sch.addFilter(oidc.getFilter(), "/*", dispatcherTypes);
			}
			chc.addHandler(sch);
			s.info("Added RestAPI with context=[%s]%s", ctxpath, oidc != null ? " oidc=[" + oidc.getName() + "]" : "");
		}

		// Static file content.
		{
			KeyValue kv;

			if ((kv = sc.getStaticDocsConfig()) != null) {
				String ctxpath;
				ServletContextHandler sch;
				ServletHolder shr;

				// The pair's name is used as the context path and its value as the base resource
				// directory.
				ctxpath = kv.getName();
				sch = new ServletContextHandler(ctxpath, ServletContextHandler.NO_SESSIONS);
				sch.setDisplayName(name);
				shr = new ServletHolder("default", ResourceServlet.class);
				shr.setInitParameter("baseResource", kv.getValue());
				// Only the part of the path after the context is used to find the file, so
				// "/docs/a.css" looks up "a.css".
				shr.setInitParameter("pathInfoOnly", "true");
				// Requests for a directory get no generated listing.
				shr.setInitParameter("dirAllowed", "false");
				shr.setAsyncSupported(true);
				sch.addServlet(shr, "/*");
				{
					MimeTypes.Mutable mt;

					mt = sch.getMimeTypes();
					mt.addMimeMapping("css", "text/css");
					mt.addMimeMapping("htm", "text/html");
					mt.addMimeMapping("html", "text/html");
					mt.addMimeMapping("js", "text/javascript");
					mt.addMimeMapping("txt", "text/plain");
				}
				chc.addHandler(sch);
				s.info("Added StaticDocs with context=[%s]", ctxpath);
			}
		}

		// Setup all handler wrappers.

		// GZIP handler.
		if (sc.isGzipCompression()) {
			// Gzip wraps only the context collection, so it sits inside security, CORS, QoS and
			// statistics.
			hdl = new GzipHandler(hdl);
			s.info("Added Gzip handler");
		}

		// Security handler.
		{
			final Authenticator aut;
			SecurityHandler sh;

			// NONE yields no authenticator, and then the realm, role and users-file properties are
			// neither required nor read.
			aut = switch (sc.getAuthType()) {
			case BASIC -> new BasicAuthenticator();
			case DIGEST -> new DigestAuthenticator();
			case NONE -> null;
			};
			sh = null;
			if (aut != null) {
				String realmName;
				String[] roleNames;
				String usersFile;
				File finf;

				if ((realmName = sc.getRealmName()) == null || realmName.isEmpty()) {
					throw new IllegalArgumentException("Property 'RealmName' is not defined");
				}
				if ((roleNames = sc.getRoleNames()) == null || roleNames.length == 0) {
					throw new IllegalArgumentException("Property 'RoleNames' is not defined");
				}
				if ((usersFile = sc.getUsersFile()) == null || usersFile.isEmpty()) {
					throw new IllegalArgumentException("Property 'UsersFile' is not defined");
				}
				// The users file has to be readable when the server is built; the error message
				// shows the path that was tried.
				if (!(finf = new File(usersFile)).canRead()) {
					throw new IllegalArgumentException("Property 'UsersFile' does not exist: " + finf);
				} else {
					HashLoginService hls;
					SecurityHandler.PathMapped pm;

					hls = new HashLoginService(realmName);
					hls.setConfig(ResourceFactory.root().newResource(usersFile));
					// Registered as a managed bean so the server starts and stops the login
					// service together with itself.
					server.addBean(hls, true);
					pm = new SecurityHandler.PathMapped();
					// Every path requires one of the configured roles.
					pm.put("/*", Constraint.from(roleNames));
					pm.setAuthenticator(aut);
					pm.setLoginService(hls);
					sh = pm;
				}
			}
			if (sh != null) {
				sh.setHandler(hdl);
				hdl = sh;
				s.info("Added Security handler");
			}
		}

		// Cross Origin handler.
		{
			CrossOriginConfig cc;

			// getCorsConfig must never return null; only isConfigured decides whether the handler
			// is added. It encloses security, so preflight requests, which carry no credentials, are
			// answered without a login.
			if ((cc = sc.getCorsConfig()).isConfigured()) {
				CrossOriginHandler hor;

				hor = new CrossOriginHandler();
				cc.applyTo(hor);
				hor.setHandler(hdl);
				hdl = hor;
				s.info("Added CrossOrigin handler");
			}
		}

		// QoS handler.
		{
			QoSConfig qc;

			// As with getCorsConfig, the result is used directly, so getQosConfig must not return
			// null.
			if ((qc = sc.getQosConfig()).isConfigured()) {
				QoSHandler hqos;

				// QoS wraps CORS and security, so request limits take effect before any
				// authentication work.
				hqos = new QoSHandler(hdl);
				qc.applyTo(hqos);
				hdl = hqos;
				s.info("Added QoS handler");
			}
		}

		// Statistics handler.
		if (sc.isKeepStatistics()) {
			// Being outermost, statistics count every request, including those that QoS delays or
			// rejects and those that security refuses.
			statisticsHandler = new StatisticsHandler(hdl);
			hdl = statisticsHandler;
			s.info("Added Statistics handler");
		} else {
			statisticsHandler = null;
		}

		server.setHandler(hdl);
		// Registers a JVM shutdown hook that stops the server when the process exits.
		server.setStopAtShutdown(true);
	}

	/*
	 * Returns associated ServerApp instance.
	 */
	final ServerApp getApp() {
		return app;
	}

	/*
	 * Builds and returns next instance name.
	 */
	final String nextInstanceName() {
		int cnt, correl;

		do {
			correl = requestCounter.get();
			// The modulo keeps the value within 0 to MAX_VALUE-1, so adding 1 below cannot
			// overflow. At correl = MAX_VALUE-1, cnt wraps to 0.
			cnt = (correl + 1) % Integer.MAX_VALUE; // Circular counter.
		} while (!requestCounter.compareAndSet(correl, cnt)); // Set new correlation.
		// The suffix comes from cnt+1 passed to Codec.encodeBase36, which gives a value from 1 to
		// MAX_VALUE.
		return name + Codec.encodeBase36(cnt + 1);
	}

	/**
	 * Starts the embedded server.
	 *
	 * @throws Exception on errors.
	 */
	public final void start() throws Exception {
		server.start();
	}

	/**
	 * Stops the embedded server.
	 *
	 * @throws Exception on errors.
	 */
	public final void stop() throws Exception {
		server.stop();
	}

	public final String getStatistics() {
		StringBuilder sb;

		sb = new StringBuilder(600);
		sb.append("Statistics of WebServer %s%n".formatted(name));
		if (statisticsHandler != null) {
			sb.append("Number of requests: %d%n".formatted(statisticsHandler.getRequestTotal()));
			sb.append("Number of written bytes: %d%n".formatted(statisticsHandler.getBytesWritten()));
			sb.append("Number of requests with 1xx response: %d%n".formatted(statisticsHandler.getResponses1xx()));
			sb.append("Number of requests with 2xx response: %d%n".formatted(statisticsHandler.getResponses2xx()));
			sb.append("Number of requests with 3xx response: %d%n".formatted(statisticsHandler.getResponses3xx()));
			sb.append("Number of requests with 4xx response: %d%n".formatted(statisticsHandler.getResponses4xx()));
			sb.append("Number of requests with 5xx response: %d%n".formatted(statisticsHandler.getResponses5xx()));
			sb.append("Number of failed requests: %d%n".formatted(statisticsHandler.getFailures()));
			// Jetty reports these times in nanoseconds. %.0f rounds half up, so a mean of
			// 2,500,000 ns prints as "3 ms".
			sb.append("Mean request execution time: %.0f ms%n".formatted(statisticsHandler.getRequestTimeMean() / 1000000.0d));
			sb.append("StdDev for request execution time: %.0f ms%n".formatted(statisticsHandler.getRequestTimeStdDev() / 1000000.0d));
			// Integer division truncates, so a maximum of 2,999,999 ns prints as "2 ms".
			sb.append("Maximum request execution time: %d ms%n".formatted(statisticsHandler.getRequestTimeMax() / 1000000L));
			sb.append("Total time spent in request execution: %d ms".formatted(statisticsHandler.getRequestTimeTotal() / 1000000L));
		} else {
			sb.append("No information available");
		}
		return sb.toString();
	}

	@Override
	public final Map<String, String> getProperties() {
		return app.getProperties();
	}

	@Override
	public final String getProperty(String name, String defval) {
		// Blank names are rejected before the lookup is delegated to the app.
		if (name == null || name.isBlank()) {
			throw new NullPointerException("name is null or empty");
		}
		return app.getProperty(name, defval);
	}

	@Override
	public final void sendMail(String sessionName, String subject, String text) throws Exception {
		if (sessionName == null || sessionName.isBlank()) {
			throw new NullPointerException("Mail session name is null or empty");
		} else if (subject == null || subject.isBlank()) {
			throw new NullPointerException("Mail subject is null or empty");
		} else if (text == null || text.isBlank()) {
			throw new NullPointerException("Mail text is null or empty");
		}
		app.sendMail(sessionName, subject, text);
	}

	@Override
	public final void sendMulticast(String name, Serializable data) throws Exception {
		Message msg;

		if (name == null || name.isBlank()) {
			throw new NullPointerException("multicast name is null or empty");
		}
		// Upper-casing makes names case-insensitive: "orders" and "ORDERS" reach the same service.
		// The same upper-cased name goes into the message label and the send call.
		name = name.toUpperCase();
		msg = Message.valueOf(data);
		msg.putLabel(Message.Label.ServiceName, name);
		msg.setType(Message.Type.Multicast);
		app.sendMulticast(name, msg);
	}

	@Override
	public final Message sendRequest(String destination, Serializable data, int timeout) throws Exception {
		if (destination == null || destination.isBlank()) {
			throw new NullPointerException("destination is null or empty");
		} else if (timeout < 0) {
			throw new IllegalArgumentException("timeout is negative: " + timeout);
		}
		return app.sendRequest(destination, data, timeout);
	}

	@Override
	public final <T> T executeSQL(String poolName, SQLExecutor<T> executor) throws SQLException, Exception {
		if (poolName == null || poolName.isBlank()) {
			throw new NullPointerException("SQL pool name is null or empty");
		} else if (executor == null) {
			throw new NullPointerException("SQL executor is null");
		}
		return app.executeSQL(poolName, executor);
	}

	@Override
	public final SharedBoolean getSharedBoolean(String name, boolean inival) {
		// The shared-value getters forward without checking their arguments; any validation is
		// left to ServerApp.
		return app.getSharedBoolean(name, inival);
	}

	@Override
	public final SharedInteger getSharedInteger(String name, int inival) {
		return app.getSharedInteger(name, inival);
	}

	@Override
	public final SharedLong getSharedLong(String name, long inival) {
		return app.getSharedLong(name, inival);
	}

	@Override
	public final SharedString getSharedString(String name, String inival) {
		return app.getSharedString(name, inival);
	}
}

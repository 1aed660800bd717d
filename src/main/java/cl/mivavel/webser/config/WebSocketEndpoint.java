package cl.mivavel.webser.config;

import cl.mivavel.lib.client.WebContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.ServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.WebSocketCreator;

/**
 * WebSocket endpoint configured from "context" and "classname" properties. It builds a new
 * endpoint object for every upgrade request.
 */
final class WebSocketEndpoint implements WebSocketCreator {
	/*
	 * WebSocket name.
	 */
	private final String name;
	/*
	 * WebServer instance where this web socket will run.
	 */
	private final JettyWebServer server;
	/*
	 * Constructor.
	 */
	private Constructor<?> constructor;
	/*
	 * True if the constructor takes a WebContext argument.
	 */
	private boolean injectWebContext;
	/*
	 * WebSocket context.
	 */
	private String contextPath;

	/*
	 * Creates a new instance of WebSocketEndpoint with the specified name.
	 */
	WebSocketEndpoint(String name, JettyWebServer webSrv) {
		if (name == null || name.isBlank()) {
			throw new NullPointerException("WebSocket name is null or blank");
		} else if (webSrv == null) {
			throw new NullPointerException("WebSocket web server is null");
		}
		this.name = name;
		this.server = webSrv;
	}

	/*
	 * Returns context path.
	 */
	final String getContextPath() {
		return contextPath;
	}

	/*
	 * Applies the specified property to this instance.
	 */
	final void applyProperty(String key, String val) {
		switch (key) {
		case "context": {
			// "/ws/" alone, four characters, is rejected. At least one character must follow it.
			if (!val.startsWith("/ws/")) {
				throw new IllegalArgumentException("WebSocket context must start with '/ws/': " + val);
			} else if (val.length() < 5) {
				throw new IllegalArgumentException("WebSocket context too short: " + val);
			}
			// Strips "/ws" because the endpoints are mapped inside the shared "/ws" context, e.g.
			// "/ws/chat" becomes "/chat".
			contextPath = val.substring(3);
			return;
		}
		case "classname": {
			Class<?> cls;

			try {
				cls = Class.forName(val);
			} catch (ClassNotFoundException exc) {
				throw new IllegalArgumentException("WebSocket class not found: " + val);
			}
			try {
				// A constructor taking WebContext is preferred over the no-argument one. Declared
				// constructors include non-public ones, which are made accessible.
				constructor = cls.getDeclaredConstructor(WebContext.class);
				constructor.setAccessible(true);
				injectWebContext = true;
				return;
			} catch (NoSuchMethodException exc) {
				try {
					constructor = cls.getDeclaredConstructor();
					constructor.setAccessible(true);
					return;
				} catch (NoSuchMethodException exc2) {
					throw new IllegalArgumentException("WebSocket constructor not found: " + val);
				}
			}
		}
		default:
			throw new IllegalArgumentException("Unknown 'websocket' property: " + key);
		}
	}

	/*
	 * Validates this instance for internal coherence.
	 */
	final void validate() {
		// Both "context" and "classname" are required before the endpoint can be mapped.
		if (contextPath == null || contextPath.isBlank()) {
			throw new NullPointerException("Missing 'context' of websocket: " + name);
		} else if (constructor == null) {
			throw new NullPointerException("Missing 'classname' of websocket: " + name);
		}
	}

	@Override
	public final Object createWebSocket(ServerUpgradeRequest req, ServerUpgradeResponse resp, Callback cb) throws Exception {
		try {
			// Each upgrade gets a fresh instance. The web server is passed as the WebContext.
			return injectWebContext ? constructor.newInstance(server) : constructor.newInstance();
		} catch (InvocationTargetException exc) {
			Throwable cause;

			// Exceptions thrown by the endpoint constructor are rethrown unwrapped. Errors stay
			// wrapped in the InvocationTargetException.
			throw (cause = exc.getCause()) instanceof Exception ? (Exception) cause : exc;
		}
	}
}

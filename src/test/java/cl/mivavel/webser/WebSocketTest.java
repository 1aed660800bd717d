/*
 * Starts the server with WebSocket endpoints named by context and classname settings and talks to
 * them through the JDK WebSocket client. The echo endpoint builds its answer through its
 * WebContext, while the upper-case one needs only a package-private constructor. A second test
 * checks the exact start error for each bad or missing endpoint setting.
 */
package cl.mivavel.webser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cl.mivavel.lib.client.WebContext;

import java.net.URI;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.junit.jupiter.api.Test;

class WebSocketTest extends ServerTestBase {
	/**
	 * An endpoint as a user writes it: it asks the ECHO service through its WebContext.
	 */
	@WebSocket
	public static class EchoSocket {
		private final WebContext context;

		public EchoSocket(WebContext context) {
			this.context = context;
		}

		@OnWebSocketMessage
		public void onText(Session session, String text) throws Exception {
			// The answer comes from the ECHO.WS service with a 5 s timeout; Callback.NOOP ignores
			// how the send completes.
			session.sendText("echo: " + context.sendRequest("ECHO.WS", text, 5000).getText(), Callback.NOOP);
		}
	}

	/**
	 * An endpoint with a package-private no-argument constructor.
	 */
	@WebSocket
	public static class UpperSocket {
		/**
		 * The test expects the server to create this endpoint through this non-public constructor.
		 */
		UpperSocket() {
		}

		@OnWebSocketMessage
		public void onText(Session session, String text) {
			session.sendText(text.toUpperCase(), Callback.NOOP);
		}
	}

	@Test
	void endpointsExchangeMessages() throws Exception {
		start("webser.websocket.echo.context=/ws/echo", "webser.websocket.echo.classname=" + EchoSocket.class.getName(),
				"webser.websocket.upper.context=/ws/upper", "webser.websocket.upper.classname=" + UpperSocket.class.getName());
		assertEquals("echo: hi", exchange("/ws/echo", "hi"));
		assertEquals("echo: again", exchange("/ws/echo", "again"));
		assertEquals("HI", exchange("/ws/upper", "hi"));
	}

	@Test
	void startErrors() {
		String echo;

		echo = "webser.websocket.e.classname=" + EchoSocket.class.getName();
		assertStartError("WebSocket context too short: /ws/", "webser.websocket.e.context=/ws/");
		assertStartError("WebSocket context must start with '/ws/': /chat", "webser.websocket.e.context=/chat");
		assertStartError("WebSocket class not found: no.Such", "webser.websocket.e.classname=no.Such");
		// java.lang.Integer has neither a no-argument nor a WebContext constructor.
		assertStartError("WebSocket constructor not found: java.lang.Integer", "webser.websocket.e.classname=java.lang.Integer");
		// Each setting is given alone, so a classname without its context, or a context without
		// its classname, fails and names the entry "e".
		assertStartError("Missing 'context' of websocket: e", echo);
		assertStartError("Missing 'classname' of websocket: e", "webser.websocket.e.context=/ws/e");
	}

	private void assertStartError(String message, String setting) {
		assertEquals(message, assertThrows(RuntimeException.class, () -> start(setting)).getMessage());
	}

	/*
	 * Sends a text and returns the first text received.
	 */
	private String exchange(String path, String text) throws Exception {
		LinkedBlockingQueue<String> received;
		java.net.http.WebSocket ws;

		received = new LinkedBlockingQueue<>();
		ws = client.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + path), new java.net.http.WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(java.net.http.WebSocket webSocket, CharSequence data, boolean last) {
				received.add(data.toString());
				// The JDK client delivers messages only on demand, so each onText asks for one
				// more; returning null lets it reuse the data, which is already copied to a
				// String.
				webSocket.request(1);
				return null;
			}
		}).get(5, TimeUnit.SECONDS);
		ws.sendText(text, true);
		try {
			// poll gives null after 5 s without a text; finally closes the socket either way.
			return received.poll(5, TimeUnit.SECONDS);
		} finally {
			ws.sendClose(java.net.http.WebSocket.NORMAL_CLOSURE, "");
		}
	}
}

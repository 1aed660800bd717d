/*
 * Tests the servlet bridge that turns HTTP requests into messages and replies into responses. The
 * ECHO host answers with the request's parameters, method and path info, as JSON or XML depending
 * on Accept. The other tests register their own listeners on the started app to check fixed
 * message paths, schemes, error replies and the request timeout.
 */
package cl.mivavel.webser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cl.mivavel.lib.message.Message;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ServletBridgeTest extends ServerTestBase {
	@Test
	void requestsBecomeMessagesAndRepliesBecomeResponses() throws Exception {
		HttpResponse<String> resp;

		start("webser.servlet.svc.context=/svc", "webser.servlet.svc.host=ECHO", "webser.servlet.svc.path=*");
		resp = get("/svc/orders/list?x=1", "Accept", "application/json");
		assertEquals(200, resp.statusCode());
		// The query parameter x is returned both in the body and as a response header.
		assertEquals("{\"status\":200,\"x\":\"1\",\"MethodName\":\"GET\",\"PathInfo\":\"/orders/list\"}", resp.body());
		assertEquals("1", resp.headers().firstValue("x").orElseThrow());
		resp = get("/svc/orders/list?x=%3C1%3E", "Accept", "text/xml");
		// < and > in the value are escaped as numeric character references. A text/xml request is
		// answered with application/xml.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply><status>200</status><x>&#60;1&#62;</x>"
				+ "<MethodName>GET</MethodName><PathInfo>/orders/list</PathInfo></reply>", resp.body());
		assertEquals("application/xml", resp.headers().firstValue("Content-Type").orElseThrow());
		resp = client.send(request("/svc/orders", "Content-Type", "text/plain; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofString("señal")).build(),
				HttpResponse.BodyHandlers.ofString());
		// A UTF-8 plain-text body, including non-ASCII letters, is echoed unchanged.
		assertEquals("señal", resp.body());
	}

	@Test
	void fixedPathAndErrorReplies() throws Exception {
		ServerApp app;

		app = start("webser.servlet.a.context=/a", "webser.servlet.a.host=SVC", "webser.servlet.a.path=RUN", "webser.servlet.a.scheme=net",
				"webser.servlet.b.context=/b", "webser.servlet.b.host=NOBODY", "webser.servlet.b.path=*");
		// With scheme net, the message name is net:SVC.RUN whatever the request path is. The
		// listener replies with the ReplyPath label, which counts up per request: WEBSER1, then
		// WEBSER2.
		app.addListener("net:SVC.RUN", req -> req.sendReply(req.getRequest().getLabel(Message.Label.ReplyPath)));
		assertEquals("WEBSER1", get("/a/any/path").body());
		assertEquals("WEBSER2", get("/a/").body());
		// The path segment is upper-cased to form NOBODY.X. No listener handles it, so the reply
		// is 404 with that name in the body.
		assertEquals(404, get("/b/x").statusCode());
		assertEquals("Service not found: NOBODY.X", get("/b/x").body());
		app.addListener("NOBODY.FAIL", req -> {
			throw new IllegalStateException("broken");
		});
		// A listener that throws turns into a 500 response.
		assertEquals(500, get("/b/fail").statusCode());
		app.addListener("NOBODY.NULL", req -> {
			Message reply = Message.valueOf("ok");

			// A text field set to null in the reply does not stop the body "ok" from being
			// returned.
			reply.putText("Gone", null);
			req.sendReply(reply);
		});
		assertEquals("ok", get("/b/null").body());
	}

	@Test
	void clientMayOnlyShortenTheTimeout() throws Exception {
		ServerApp app;

		app = start("webser.request.timeout=300", "webser.servlet.s.context=/slow", "webser.servlet.s.host=SLOW", "webser.servlet.s.path=WAIT");
		app.addListener("SLOW.WAIT", req -> {
			Thread.sleep(1000);
			req.sendReply("late");
		});
		// The listener sleeps 1000 ms against a 300 ms server timeout. Asking for 5000 ms through
		// timeoutMS does not extend the timeout, so the reply is 504.
		assertEquals(504, get("/slow/?timeoutMS=5000").statusCode());
	}
}

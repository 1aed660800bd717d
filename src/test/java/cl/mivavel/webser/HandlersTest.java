/*
 * Integration tests for the web server's handlers: static files, Basic and Digest login, CORS, the
 * QoS limit, gzip, the request log and start-up errors. Each test starts a real ServerApp through
 * ServerTestBase with a few "webser.*" settings and checks the HTTP results. Most tests use a
 * "svc" servlet built from the three shared settings: host ECHO, path '*', so each request's own
 * path names the message. Temporary files go in the JUnit-managed directory dir.
 */
package cl.mivavel.webser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HandlersTest extends ServerTestBase {
	private static final String ECHO = "webser.servlet.svc.context=/svc", ECHO_HOST = "webser.servlet.svc.host=ECHO", ECHO_PATH = "webser.servlet.svc.path=*";
	@TempDir
	Path dir;

	@Test
	void staticFiles() throws Exception {
		HttpResponse<String> resp;

		Files.writeString(dir.resolve("a.css"), "p {}");
		// The thread pool settings only need to be accepted. The assertions check the content type
		// derived from the file extension, a 404 for an absent file, and that a directory request
		// does not list its files.
		start("webser.staticdocs.context=/docs/*", "webser.staticdocs.dirpath=" + dir, "webser.min.threads=2", "webser.max.threads=10",
				"webser.idle.thread.timeout=5000");
		resp = get("/docs/a.css");
		assertEquals("p {}", resp.body());
		assertEquals("text/css", resp.headers().firstValue("Content-Type").orElseThrow());
		assertEquals(404, get("/docs/b.css").statusCode());
		assertFalse(get("/docs/").body().contains("a.css"));
	}

	@Test
	void basicLogin() throws Exception {
		// The users file gives the first user the admin role and the second the guest role. With
		// admin and ops as the role names, only the first user is admitted.
		start(users(), "webser.authentication=BASIC", "webser.realm.name=web", "webser.role.names=admin ops", ECHO, ECHO_HOST, ECHO_PATH);
		assertEquals(401, get("/svc/x").statusCode());
		// The response's Authorization header is expected to hold the authenticated user's name,
		// not the credential that was sent.
		assertEquals("alice", get("/svc/x", "Accept", "application/json", "Authorization", basic("alice:secret")).headers().firstValue("Authorization").orElseThrow());
		// A wrong password gives 401, because the user is not authenticated. A correct login whose
		// only role is not listed gives 403.
		assertEquals(401, get("/svc/x", "Authorization", basic("alice:wrong")).statusCode());
		assertEquals(403, get("/svc/x", "Authorization", basic("bob:pw")).statusCode());
		// The restart adds a CORS origin, to check that a preflight without credentials is still
		// answered while login is enforced.
		stopAll();
		start(users(), "webser.authentication=BASIC", "webser.realm.name=web", "webser.role.names=admin", "webser.cors.allowed.origins=http://good.test", ECHO,
				ECHO_HOST, ECHO_PATH);
		assertEquals("http://good.test", preflight("http://good.test").headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
	}

	@Test
	void digestLogin() throws Exception {
		HttpResponse<String> resp;
		Matcher m;
		String ha1, ha2, nc, cnonce, nonce;

		start(users(), "webser.authentication=DIGEST", "webser.realm.name=web", "webser.role.names=admin", ECHO, ECHO_HOST, ECHO_PATH);
		resp = get("/svc/x");
		assertEquals(401, resp.statusCode());
		// Captures the nonce and opaque values from the challenge. The pattern assumes nonce comes
		// before opaque in the header.
		assertTrue((m = Pattern.compile("nonce=\"([^\"]+)\".*opaque=\"([^\"]+)\"").matcher(resp.headers().firstValue("WWW-Authenticate").orElseThrow())).find());
		nonce = m.group(1);
		// Computes a SHA-256 digest with qop=auth. HA1 hashes user, realm and password, HA2 hashes
		// method and URI, and the final response hashes HA1, nonce, nc, cnonce, qop and HA2 joined
		// by colons.
		ha1 = sha256("alice:web:secret");
		ha2 = sha256("GET:/svc/x");
		// nc marks the first use of this nonce, written as eight hex digits; cnonce can be any
		// client-chosen value.
		nc = "00000001";
		cnonce = "0a4f113b";
		assertEquals(200, get("/svc/x", "Authorization", "Digest username=\"alice\", realm=\"web\", nonce=\"" + nonce + "\", uri=\"/svc/x\", qop=auth, nc=" + nc
				+ ", cnonce=\"" + cnonce + "\", algorithm=SHA-256, opaque=\"" + m.group(2) + "\", response=\""
				+ sha256(ha1 + ':' + nonce + ':' + nc + ':' + cnonce + ":auth:" + ha2) + '"').statusCode());
	}

	@Test
	void crossOrigin() throws Exception {
		HttpResponse<String> resp;

		start("webser.cors.allowed.origins=http://good.test", "webser.cors.allowed.methods=GET PUT", "webser.cors.allowed.headers=X-Token", ECHO, ECHO_HOST, ECHO_PATH);
		resp = preflight("http://good.test");
		assertEquals("http://good.test", resp.headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
		assertTrue(resp.headers().firstValue("Access-Control-Allow-Methods").orElseThrow().contains("PUT"));
		assertEquals("X-Token", resp.headers().firstValue("Access-Control-Allow-Headers").orElseThrow());
		// An origin outside the allowed list gets no Access-Control-Allow-Origin header.
		assertFalse(preflight("http://evil.test").headers().firstValue("Access-Control-Allow-Origin").isPresent());
		stopAll();
		// Without cors.allowed.origins, CrossOriginConfig.isConfigured is false, so the previously
		// allowed origin also gets no header.
		start(ECHO, ECHO_HOST, ECHO_PATH);
		assertFalse(preflight("http://good.test").headers().firstValue("Access-Control-Allow-Origin").isPresent());
	}

	@Test
	void qosLimitsConcurrentRequests() throws Exception {
		ServerApp app;
		CompletableFuture<HttpResponse<String>> first;
		long t0;

		// Allows one request at a time, with a 1000 ms suspend limit. A request waiting behind a
		// 3000 ms one runs out of wait time and gets 503. A request waiting behind a 600 ms one is
		// served once the slot frees.
		app = start("webser.qos.max.request.count=1", "webser.qos.max.suspend.time=1000", "webser.servlet.s.context=/slow", "webser.servlet.s.host=SLOW",
				"webser.servlet.s.path=WAIT");
		// The listener sleeps for the "ms" query value before replying, which holds the single QoS
		// slot for that long.
		app.addListener("SLOW.WAIT", req -> {
			Thread.sleep(req.getRequest().getInteger("ms"));
			req.sendReply("done");
		});
		first = client.sendAsync(request("/slow/?ms=3000").build(), HttpResponse.BodyHandlers.ofString());
		// The pause lets the first request take the slot before the second one arrives.
		Thread.sleep(500);
		assertEquals(503, get("/slow/?ms=0").statusCode());
		assertEquals("done", first.get().body());
		first = client.sendAsync(request("/slow/?ms=600").build(), HttpResponse.BodyHandlers.ofString());
		Thread.sleep(200);
		t0 = System.nanoTime();
		assertEquals("done", get("/slow/?ms=0").body());
		// Arriving 200 ms into a 600 ms request, the second request should wait about 400 ms. The
		// check only requires more than 200 ms, which is 200_000_000 ns.
		assertTrue(System.nanoTime() - t0 > 200_000_000L);
		assertEquals(200, first.get().statusCode());
	}

	@Test
	void gzipCompression() throws Exception {
		HttpResponse<byte[]> resp;
		String text;

		// Virtual threads are turned on here as well. The body is 500 repeats of a 12-character
		// phrase, 6000 characters in all, and must compress to fewer than 600 bytes.
		start("webser.gzip.compression=true", "webser.virtual.threads=true", ECHO, ECHO_HOST, ECHO_PATH);
		text = "compress me ".repeat(500);
		resp = client.send(request("/svc/x", "Accept-Encoding", "gzip", "Content-Type", "text/plain").POST(HttpRequest.BodyPublishers.ofString(text)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("gzip", resp.headers().firstValue("Content-Encoding").orElseThrow());
		assertTrue(resp.body().length < text.length() / 10);
	}

	@Test
	void statisticsOffAndRequestLog() throws Exception {
		File[] logs;

		// Without keep.statistics, the stats body reports that no information is available. The
		// single log file is named after the application plus a four-two-two digit date.
		start("webser.restapi.api.context=/api", "webser.restapi.api.classnames=cl.mivavel.webser.rest.RestApp", "webser.log.directory=" + dir);
		assertEquals("Statistics of WebServer WEBSER\nNo information available", get("/api/web/stats").body());
		logs = dir.toFile().listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().matches("WEBSER-\\d{4}_\\d{2}_\\d{2}\\.log"), logs[0].getName());
		// The log line may be written after the response arrives, so the loop polls up to 50 times
		// at 100 ms, about five seconds, before the final assertion.
		for (int i = 0; i < 50 && !Files.readString(logs[0].toPath()).contains("\"GET /api/web/stats HTTP/1.1\" 200"); i++) {
			Thread.sleep(100);
		}
		assertTrue(Files.readString(logs[0].toPath()).contains("\"GET /api/web/stats HTTP/1.1\" 200"));
	}

	@Test
	void startErrors() throws Exception {
		// Each case gives settings that must make start throw IllegalArgumentException with
		// exactly this message.
		assertStartError("StaticDocs context must start with '/': docs/*", "webser.staticdocs.context=docs/*");
		assertStartError("StaticDocs context must end with '/*': /docs", "webser.staticdocs.context=/docs");
		assertStartError("StaticDocs directory does not exist: /no/such/dir", "webser.staticdocs.context=/docs/*", "webser.staticdocs.dirpath=/no/such/dir");
		assertStartError("Invalid Authentication: basic", "webser.authentication=basic");
		assertStartError("Property 'RealmName' is not defined", "webser.authentication=BASIC");
		assertStartError("Property 'RoleNames' is not defined", "webser.authentication=BASIC", "webser.realm.name=web");
		assertStartError("Property 'UsersFile' does not exist: /no/users", "webser.authentication=DIGEST", "webser.realm.name=web", "webser.role.names=a",
				"webser.users.file=/no/users");
		assertStartError("Log directory does not exist: /no/such/dir", "webser.log.directory=/no/such/dir");
	}

	private void assertStartError(String message, String... settings) {
		assertEquals(message, assertThrows(IllegalArgumentException.class, () -> start(settings)).getMessage());
	}

	private String users() throws Exception {
		// Writes one user per line as "name: password,role" and returns the setting that points to
		// the file. Files.writeString returns the Path, which is concatenated as its string form.
		return "webser.users.file=" + Files.writeString(dir.resolve("users.txt"), "alice: secret,admin\nbob: pw,guest\n");
	}

	private HttpResponse<String> preflight(String origin) throws Exception {
		return client.send(request("/svc/x", "Origin", origin, "Access-Control-Request-Method", "PUT").method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	private static String basic(String userPass) {
		// getBytes uses the platform charset. The test credentials are ASCII, so the encoded
		// result does not depend on it.
		return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes());
	}

	private static String sha256(String text) throws Exception {
		// %064x pads the unsigned digest to 64 lowercase hex digits, which keeps any leading zeros
		// that BigInteger's value would drop.
		return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes())));
	}
}

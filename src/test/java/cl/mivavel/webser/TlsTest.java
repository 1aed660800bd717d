/*
 * Tests HTTPS endpoints built from a PKCS#12 key store on the test classpath, using a second free
 * port beside the base class's http port. One test serves http and https together. One requires
 * client certificates, using the same store as trust store. One checks the start-up errors for key
 * store settings. httpsGet builds a new client SSLContext from that store on each call.
 */
package cl.mivavel.webser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

class TlsTest extends ServerTestBase {
	private final int tlsPort = freePort();
	/**
	 * Resolves the store from the test classpath and turns the URL path into a file path for the
	 * setting.
	 */
	private final String keyStore = Path.of(getClass().getResource("/tls.p12").getPath()).toString();

	@Test
	void httpsBesideHttp() throws Exception {
		// This endpoints setting replaces the base class's default. The key store password is
		// given Base64-encoded, because the server decodes it with Codec.
		start("webser.endpoints=http://127.0.0.1:" + port + " https://127.0.0.1:" + tlsPort, "webser.key.store.file=" + keyStore,
				"webser.key.store.password=Y2hhbmdlaXQ=", "webser.restapi.api.context=/api", "webser.restapi.api.classnames=cl.mivavel.webser.rest.RestApp");
		assertEquals(200, httpsGet(false).statusCode());
		assertEquals(200, get("/api/web/stats").statusCode());
	}

	@Test
	void clientCertificates() throws Exception {
		start("webser.endpoints=https://127.0.0.1:" + tlsPort, "webser.key.store.file=" + keyStore, "webser.key.store.password=Y2hhbmdlaXQ=",
				"webser.need.client.auth=true", "webser.trust.store.file=" + keyStore, "webser.restapi.api.context=/api",
				"webser.restapi.api.classnames=cl.mivavel.webser.rest.RestApp");
		// Without a client certificate the handshake fails, and the client reports this as an
		// IOException.
		assertThrows(IOException.class, () -> httpsGet(false));
		assertEquals(200, httpsGet(true).statusCode());
	}

	@Test
	void startErrors() {
		// The key store file is checked before the password, and both are reported with
		// NullPointerException. A password that is not Base64 fails in Codec.decrypt with
		// IllegalArgumentException naming the property.
		assertEquals("Missing 'KeyStoreFile' property", assertThrows(NullPointerException.class, () -> start("webser.endpoints=https://127.0.0.1:" + tlsPort)).getMessage());
		assertEquals("Missing 'KeyStorePassword' property", assertThrows(NullPointerException.class,
				() -> start("webser.endpoints=https://127.0.0.1:" + tlsPort, "webser.key.store.file=" + keyStore)).getMessage());
		assertEquals("Property 'KeyStorePassword' is not Base64-encoded", assertThrows(IllegalArgumentException.class,
				() -> start("webser.endpoints=https://127.0.0.1:" + tlsPort, "webser.key.store.file=" + keyStore, "webser.key.store.password=changeit!")).getMessage());
	}

	/*
	 * Gets the statistics over TLS, trusting the test key store, and presenting its key when asked.
	 */
	private HttpResponse<String> httpsGet(boolean withCertificate) throws Exception {
		KeyStore ks;
		TrustManagerFactory tmf;
		KeyManagerFactory kmf;
		SSLContext ctx;

		// The same store acts as trust store, so the server's certificate is accepted, and as key
		// store, so its key can be offered when the server asks.
		ks = KeyStore.getInstance(new java.io.File(keyStore), "changeit".toCharArray());
		tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		ctx = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered. A null SecureRandom selects the
		// default.
		ctx.init(withCertificate ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
		// HttpClient is AutoCloseable, so try-with-resources shuts down this per-call client after
		// the response.
		try (HttpClient hc = HttpClient.newBuilder().sslContext(ctx).build()) {
			return hc.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + tlsPort + "/api/web/stats")).build(), HttpResponse.BodyHandlers.ofString());
		}
	}
}

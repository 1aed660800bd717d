/*
 * Harness shared by the integration tests. Each test instance picks a loopback port. start builds
 * Properties from an http endpoint on that port plus the given key=value strings, and records
 * every app it creates so the @AfterEach method can stop it. All requests go through one static
 * HttpClient.
 */
package cl.mivavel.webser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;

/**
 * Starts ServerApp as its main does, on a free port of 127.0.0.1, and stops it after each test.
 */
abstract class ServerTestBase {
	static final HttpClient client = HttpClient.newHttpClient();
	final int port = freePort();
	private final List<ServerApp> apps = new ArrayList<>();

	static int freePort() {
		// Binding port 0 lets the system choose a free port, which is released again when the
		// socket closes.
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return ss.getLocalPort();
		} catch (Exception exc) {
			throw new IllegalStateException(exc);
		}
	}

	/*
	 * Builds and starts the application: an http endpoint on the port, then the key=value settings.
	 */
	final ServerApp start(String... settings) throws Exception {
		Properties props;
		ServerApp app;

		props = new Properties();
		props.setProperty("webser.endpoints", "http://127.0.0.1:" + port);
		for (String kv : settings) {
			// Splits at the first '=', so values may themselves contain '='. A later
			// "webser.endpoints" entry replaces the default endpoint, as TlsTest does.
			props.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		}
		app = new ServerApp(props);
		// The app is recorded before start runs, so stopAll also stops an app whose start threw.
		apps.add(app);
		app.getWebServer().start();
		return app;
	}

	@AfterEach
	final void stopAll() throws Exception {
		for (ServerApp app : apps) {
			app.getWebServer().stop();
		}
	}

	final HttpRequest.Builder request(String path, String... headers) {
		HttpRequest.Builder builder;

		builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		// headers must be name, value pairs. Builder.headers rejects an empty array, hence the
		// length check.
		return headers.length > 0 ? builder.headers(headers) : builder;
	}

	final HttpResponse<String> get(String path, String... headers) throws Exception {
		return client.send(request(path, headers).build(), HttpResponse.BodyHandlers.ofString());
	}
}

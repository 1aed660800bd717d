package cl.mivavel.webser;

import cl.mivavel.lib.server.AbstractServer;
import cl.mivavel.webser.config.JettyWebServer;
import cl.mivavel.webser.stats.WebServerStatusListener;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The WEBSER application of the message network. Its settings are named "webser.*"; it runs the
 * embedded web server built from them and answers WEBSER.STATS_GET with that server's statistics.
 */
public final class ServerApp extends AbstractServer {
	/*
	 * Embedded web server.
	 */
	private final JettyWebServer webServer;

	/**
	 * Creates the application from its settings, with its web server and statistics listener.
	 *
	 * @param props settings.
	 */
	public ServerApp(Properties props) {
		super("WEBSER", props);
		webServer = new JettyWebServer(this);
		addListener(getName() + ".STATS_GET", new WebServerStatusListener(this));
	}

	/**
	 * Returns the embedded web server.
	 */
	public final JettyWebServer getWebServer() {
		return webServer;
	}

	/**
	 * Starts the application with the settings of the properties file args[0].
	 *
	 * @param args command line arguments.
	 * @throws Exception on errors.
	 */
	public static void main(String[] args) throws Exception {
		Properties props;

		props = new Properties();
		try (Reader rdr = Files.newBufferedReader(Path.of(args[0]))) {
			props.load(rdr);
		}
		new ServerApp(props).getWebServer().start();
	}
}

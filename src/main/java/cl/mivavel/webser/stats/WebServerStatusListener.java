/*
 * Answers a request with the statistics of the application's web server, or with a plain-text
 * notice when that server is not a JettyWebServer.
 */
package cl.mivavel.webser.stats;

import cl.mivavel.lib.server.RequestEvent;
import cl.mivavel.webser.ServerApp;
import cl.mivavel.webser.config.JettyWebServer;

public final class WebServerStatusListener extends AbstractServerListener {

    public WebServerStatusListener( ServerApp server ){
        super(server);
    }

    @Override
    public final void handleRequest( RequestEvent req ) throws Exception {
        var wserv = this.server.getWebServer();
        // Without a web server, a plain-text notice answers instead of the statistics.
        if( wserv instanceof JettyWebServer ){
            // The instanceof test is also false for null, so getStatistics is only called on a
            // present Jetty server.
            req.sendReply( wserv.getStatistics() );
        } else {
            req.sendReply("WebServer is not available");
        }
    }
}

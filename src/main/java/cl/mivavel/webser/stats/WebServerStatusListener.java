/*
 * Answers a status request with the statistics of the server's current web server.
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
        var wserv = this.server.getWebServer();;
        // Any web server that is not a JettyWebServer, including null, gets a fixed text reply
        // instead of statistics.
        if( wserv instanceof JettyWebServer ){
            req.sendReply( ((JettyWebServer) wserv).getStatistics() );
        } else {
            req.sendReply("WebServer is not available");
        }
    }
}

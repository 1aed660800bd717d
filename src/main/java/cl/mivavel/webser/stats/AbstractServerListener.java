/*
 * Holds the server application for request listeners that extend this class.
 */
package cl.mivavel.webser.stats;

import cl.mivavel.lib.server.RequestListener;
import cl.mivavel.webser.ServerApp;

public abstract class AbstractServerListener implements RequestListener {

    protected final ServerApp server;

    protected AbstractServerListener( ServerApp server ){
        // Failing here keeps the server field non-null for every subclass, so they can use it
        // without checks.
        if( server==null ) throw new NullPointerException("server is null");

        this.server = server;
    }
}

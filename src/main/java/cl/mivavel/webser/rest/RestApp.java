/*
 * Sets up the JAX-RS resources and turns any uncaught throwable into an HTTP response. The
 * constructor takes the WebContext from the servlet context and wraps it in a RestService.
 * configure then registers that same instance, and toResponse converts exceptions thrown by its
 * handlers into status codes.
 */
package cl.mivavel.webser.rest;

import cl.mivavel.lib.client.WebContext;
import cl.mivavel.lib.server.ServiceException;
import cl.mivavel.lib.util.Convert;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Feature;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.logging.Level;
import java.util.logging.Logger;

@Provider
public final class RestApp implements Feature, ExceptionMapper<Throwable> {

    private final RestService service;
    private final Logger logger;

    /**
     * Construction fails with IllegalStateException when the attribute is missing or is not a
     * WebContext, so the application cannot start without one.
     */
    public RestApp( @Context ServletContext ctx ){
        this.logger = Logger.getLogger( RestApp.class.getPackageName() );

        var wctx = ctx.getAttribute( "cl.mivavel.lib.client.web.context" );
        if( wctx instanceof WebContext context ){
            this.service = new RestService(context);
        } else {
            throw new IllegalStateException("Missing WebContext instance");
        }
    }

    @Override
    public final boolean configure( FeatureContext context ){
        context.register( this.service );
        return true;
    }

    @Override
    public final Response toResponse( Throwable exception ){
        // JAX-RS exceptions already carry their own response, so they pass through unchanged and
        // are not logged.
        if( exception instanceof WebApplicationException exc ){
            return exc.getResponse();
        } else {
            var message = Convert.getMessages(exception);
            logger.log( Level.SEVERE, message, exception );

            int status = 500;
            if( exception instanceof ServiceException exc ){
                int ecode = exc.getErrorCode();
                // A ServiceException code from 400 to 599 becomes the status: 404 stays 404, while
                // 0 or 700 falls back to 500.
                if( 400 <= ecode && ecode < 600 ){
                    status = ecode;
                }
            }
            return Response.status(status).entity(message).build();
        }
    }
}

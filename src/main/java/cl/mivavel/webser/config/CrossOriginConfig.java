/*
 * Collects CORS settings in insertion-ordered sets, so duplicates collapse, and copies them onto a
 * Jetty CrossOriginHandler. Callers add values, check isConfigured, which looks only at origins,
 * and then call applyTo. Empty header or method sets leave the handler's own defaults in place.
 */
package cl.mivavel.webser.config;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jetty.server.handler.CrossOriginHandler;

/**
 * CORS settings: the allowed headers, methods and origins. Headers and methods left unset keep the
 * handler's defaults.
 */
final class CrossOriginConfig
{
  private final Set<String> allowedHeaders = new LinkedHashSet<>();
  private final Set<String> allowedMethods = new LinkedHashSet<>();
  private final Set<String> allowedOrigins = new LinkedHashSet<>();
  
  final void addAllowedHeader(String header)
  {
    allowedHeaders.add(header);
  }
  
  final void addAllowedMethod(String method)
  {
    allowedMethods.add(method);
  }
  
  final void addAllowedOrigin(String origin)
  {
    allowedOrigins.add(origin);
  }
  
  final boolean isConfigured()
  {
    return !allowedOrigins.isEmpty();
  }
  
  final void applyTo(CrossOriginHandler handler)
  {
    if (!allowedHeaders.isEmpty())
      handler.setAllowedHeaders(allowedHeaders);
    
    if (!allowedMethods.isEmpty())
      handler.setAllowedMethods(allowedMethods);
    
    // Origins are set without a check, so isConfigured is the guard against applying an empty
    // origin set.
    handler.setAllowedOriginPatterns(allowedOrigins);
  }
}

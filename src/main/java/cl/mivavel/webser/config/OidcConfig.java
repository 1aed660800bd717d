/*
 * Checks bearer tokens for one OpenID provider using Nimbus JOSE. setProperty collects the issuer
 * and JWKS URL, initialize validates them and builds the JWT processor, and getFilter returns a
 * servlet filter that passes each request's Authorization header to that processor. initialize
 * must run before the filter sees a request, because processor stays null until then. Refused
 * tokens are logged through the server's application and answered with 401.
 */
package cl.mivavel.webser.config;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.MalformedURLException;
import java.net.URI;
import java.text.ParseException;
import java.util.Set;

/**
 * One "oidc" entry: the issuer and the JWKS URL of an OpenID provider. Its filter admits only
 * requests with an RS256 bearer token signed by a key of that JWKS, from that issuer and not
 * expired; any other gets 401.
 */
final class OidcConfig
{
  private final String name;
  private final JettyWebServer server;
  private String issuer;
  private String jwksUrl;
  /**
   * Null until initialize runs; after that it is shared by every request that passes through the
   * filter.
   */
  private DefaultJWTProcessor<SecurityContext> processor;
  
  OidcConfig(String name, JettyWebServer server)
  {
    this.name = name;
    this.server = server;
  }
  
  final String getName()
  {
    return name;
  }
  
  final void setProperty(String prop, String value)
  {
    switch (prop)
    {
    case "issuer"    : this.issuer = value; break;
    case "jwks.url"  : this.jwksUrl = value; break;
    
    default          : throw new IllegalArgumentException("Unknown 'oidc' property: " + prop);
    }
  }
  
  final void initialize()
  {
    if (issuer == null || issuer.isBlank())
      throw new IllegalArgumentException("Missing 'issuer' of oidc: " + name);
    
    if (jwksUrl == null || jwksUrl.isBlank())
      throw new IllegalArgumentException("Missing 'jwks.url' of oidc: " + name);
    
    processor = new DefaultJWTProcessor<>();
    
    try
    {
      // Keys are looked up from the JWKS URL, and only RS256 is accepted, so a token signed with
      // any other algorithm fails in process.
      processor.setJWSKeySelector(new JWSVerificationKeySelector<>(JWSAlgorithm.RS256, 
        JWKSourceBuilder.create(URI.create(jwksUrl).toURL()).build()));
    }
    catch (MalformedURLException | IllegalArgumentException e)
    {
      throw new IllegalArgumentException("Invalid 'jwks.url' of oidc: " + name, e);
    }
    
    // The expected claims require an exact issuer match, and "exp" is listed as required, so a
    // token with no expiry is refused along with an expired one.
    processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(
      new JWTClaimsSet.Builder().issuer(issuer).build(), Set.of("exp")));
  }
  
  final Filter getFilter()
  {
    return (request, response, chain) ->
    {
      String auth = ((HttpServletRequest) request).getHeader("Authorization");
      boolean valid = false;
      
      if (auth != null && auth.startsWith("Bearer "))
      {
        try
        {
          // substring(7) removes the "Bearer " prefix, so "Bearer abc" gives "abc". The security
          // context is null because this key selector does not use one.
          processor.process(auth.substring(7).trim(), null);
          valid = true;
        }
        catch (ParseException | BadJOSEException | JOSEException e)
        {
          server.getApp().info("Bearer token refused by oidc %s: %s", name, e.getMessage());
        }
      }
      
      if (valid)
        chain.doFilter(request, response);
      else
      {
        ((HttpServletResponse) response).setHeader("WWW-Authenticate", "Bearer");
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
      }
    };
  }
}

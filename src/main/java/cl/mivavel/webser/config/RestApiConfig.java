package cl.mivavel.webser.config;

import java.util.List;

/**
 * One "restapi" entry: the context path it serves, the JAX-RS classes that make it, and the name of
 * the "oidc" entry that guards it, if any.
 */
final class RestApiConfig
{
  private final String name;
  private String context;
  private List<String> classNames = List.of();
  private String oidcName;
  private OidcConfig oidc;
  
  RestApiConfig(String name)
  {
    this.name = name;
  }
  
  final void setProperty(String prop, String value)
  {
    switch (prop)
    {
    case "context"    : this.context = value; break;
    case "classnames" : this.classNames = List.of(ServerConfig.WHITESPACE_PATTERN.split(value.trim())); break;
    case "oidc"       : this.oidcName = value; break;
    
    default           : throw new IllegalArgumentException("Unknown 'restapi' property: " + prop);
    }
  }
  
  /**
   * Finds the named "oidc" entry, and fails when there is none by that name.
   */
  final void resolveOidc(ServerConfig config)
  {
    if (oidcName != null && !oidcName.isBlank()
     && (oidc = config.getOidcConfig(oidcName)) == null)
      throw new IllegalArgumentException("Unknown oidc '" + oidcName + "' of restapi: " + name);
  }
  
  final String getContext()
  {
    return context;
  }
  
  final List<String> getClassNames()
  {
    return classNames;
  }
  
  final OidcConfig getOidc()
  {
    return oidc;
  }
}

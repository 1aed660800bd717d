package cl.mivavel.webser.config;

/**
 * One "servlet" entry: the context path it serves, the host that prefixes its message names, the
 * path that names its messages ('*' for each request's own path), and an optional scheme.
 */
final class ServletConfig
{
  private final String name;
  private String context;
  private String host;
  private String path;
  private String scheme;
  
  ServletConfig(String name)
  {
    this.name = name;
  }
  
  final void setProperty(String prop, String value)
  {
    switch (prop)
    {
    case "context"   : this.context = value; break;
    case "host"      : this.host = value; break;
    case "path"      : this.path = value; break;
    case "scheme"    : this.scheme = value; break;
    
    default          : throw new IllegalArgumentException("Unknown 'servlet' property: " + prop);
    }
  }
  
  final void validate()
  {
    if (context == null || context.isBlank())
      throw new NullPointerException("Missing 'context' of servlet: " + name);
    
    if (host == null || host.isBlank())
      throw new NullPointerException("Missing 'host' of servlet: " + name);
    
    if (path == null || path.isBlank())
      throw new NullPointerException("Missing 'path' of servlet: " + name);
  }
  
  final String getContext()
  {
    return context;
  }
  
  final String getHost()
  {
    return host;
  }
  
  final String getPath()
  {
    return path;
  }
  
  final String getScheme()
  {
    return scheme;
  }
}

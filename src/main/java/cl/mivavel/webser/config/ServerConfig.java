/*
 * Reads the web server's settings once, in the constructor, from application properties named with
 * the lowercased app name and a dot, and holds them in final fields read through getters. Values
 * are checked as they are read, so a bad authentication type, static docs setting, log directory
 * or endpoint throws IllegalArgumentException, and a bad number throws from Integer.parseInt. It
 * then scans all properties for grouped keys and builds one OIDC, REST API, servlet or WebSocket
 * config per name. These are finished in a fixed order, so OIDC configs are initialized before
 * REST API configs look them up through this object.
 */
package cl.mivavel.webser.config;

import cl.mivavel.webser.ServerApp;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ServerConfig
{
  /**
   * Splits the whitespace-separated list settings; callers trim the value first so the split
   * yields no leading empty entry.
   */
  final static Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
  
  private final ServerApp server;
  private final JettyWebServer httpServer;
  /**
   * The lowercased app name plus '.', so app "WebSer" reads "authentication" from
   * "webser.authentication".
   */
  private final String prefix;
  
  private final AuthType authType;
  private final int idleThreadTimeout;
  private final int minThreads;
  private final int maxThreads;
  private final boolean keepStatistics;
  private final boolean gzipCompression;
  private final boolean virtualThreads;
  private final File logDirectory;
  private final boolean needClientAuth;
  private final boolean tlsSniCheck;
  private final CrossOriginConfig corsConfig;
  private final KeyValue staticDocsConfig;
  private final QoSConfig qosConfig;
  private final String realmName;
  private final String usersFile;
  private final String[] roleNames;
  private final String keyStoreFile;
  private final String keyStorePassword;
  private final String trustStoreFile;
  private final String trustStorePassword;
  private final List<URI> endpoints;
  private final List<String> requestHeaders;
  private final int requestTimeout;

  private final Map<String,WebSocketEndpoint> websocketConfigs;
  private final Map<String,RestApiConfig> restApiConfigs;
  private final Map<String,ServletConfig> servletConfigs;
  private final Map<String,OidcConfig> oidcConfigs;
  
  ServerConfig(ServerApp app, JettyWebServer server)
  {
    this.server = app;
    this.httpServer = server;
    this.prefix = app.getName().toLowerCase() + '.';
    
    String auth = getSetting("authentication");
    
    if (auth == null)
      auth = "NONE";
    
    // Matching is case-sensitive: a missing value means NONE, while "basic" in lowercase throws.
    this.authType = switch (auth)
    {
    case "NONE"      : yield AuthType.NONE;
    case "BASIC"     : yield AuthType.BASIC;
    case "DIGEST"    : yield AuthType.DIGEST;

    default          : throw new IllegalArgumentException("Invalid Authentication: " + auth);
    };
    
    // Boolean.parseBoolean returns false for an unset value, so this and the other flags default
    // to off.
    this.tlsSniCheck = Boolean.parseBoolean(getSetting("check.tls.sni.host"));
    
    CrossOriginConfig corsConfig = new CrossOriginConfig();
    String setting;
    
    if ((setting = getSetting("cors.allowed.headers")) != null && !setting.isBlank())
    {
      for (String h : WHITESPACE_PATTERN.split(setting.trim()))
        corsConfig.addAllowedHeader(h);
    }
    
    if ((setting = getSetting("cors.allowed.methods")) != null && !setting.isBlank())
    {
      for (String m : WHITESPACE_PATTERN.split(setting.trim()))
        corsConfig.addAllowedMethod(m);
    }
    
    if ((setting = getSetting("cors.allowed.origins")) != null && !setting.isBlank())
    {
      for (String o : WHITESPACE_PATTERN.split(setting.trim()))
        corsConfig.addAllowedOrigin(o);
    }
    
    this.corsConfig = corsConfig;
    
    KeyValue staticDocsConfig = null;
    
    if ((setting = getSetting("staticdocs.context")) != null && !setting.isBlank())
    {
      if (!setting.startsWith("/"))
        throw new IllegalArgumentException("StaticDocs context must start with '/': " + setting);
      
      if (!setting.endsWith("/*"))
        throw new IllegalArgumentException("StaticDocs context must end with '/*': " + setting);
      
      if (setting.startsWith("/ws/"))
        throw new IllegalArgumentException("StaticDocs context cannot start with '/ws/': " + setting);
      
      if (setting.length() < 4)
        throw new IllegalArgumentException("StaticDocs context too short: " + setting);
      
      setting = setting.substring(0, setting.length() - 2);
      
      String path;
      
      if ((path = getSetting("staticdocs.dirpath")) == null || path.isBlank())
        throw new IllegalArgumentException("Missing property 'staticdocs.dirpath'");
      
      File dir = new File(path);
      
      if (!dir.isDirectory())
        throw new IllegalArgumentException("StaticDocs directory does not exist: " + dir);
      
      staticDocsConfig = new KeyValue(setting, dir.toURI().toASCIIString());
    }
    
    this.staticDocsConfig = staticDocsConfig;
    this.endpoints = parseEndpoints();
    this.gzipCompression = Boolean.parseBoolean(getSetting("gzip.compression"));
    // Defaults apply only when the setting is unset; a blank or non-numeric value throws
    // NumberFormatException.
    this.idleThreadTimeout = (setting = getSetting("idle.thread.timeout")) != null ? Integer.parseInt(setting) : 60000;
    this.keepStatistics = Boolean.parseBoolean(getSetting("keep.statistics"));
    this.keyStoreFile = getSetting("key.store.file");
    this.keyStorePassword = getSetting("key.store.password");
    
    File dir = null;
    
    if ((setting = getSetting("log.directory")) != null && !setting.isBlank())
    {
      if (!(dir = new File(setting)).isDirectory())
        throw new IllegalArgumentException("Log directory does not exist: " + dir);
    }
    
    this.logDirectory = dir;
    this.maxThreads = (setting = getSetting("max.threads")) != null ? Integer.parseInt(setting) : 200;
    this.minThreads = (setting = getSetting("min.threads")) != null ? Integer.parseInt(setting) : 8;
    this.needClientAuth = Boolean.parseBoolean(getSetting("need.client.auth"));
    QoSConfig qosConfig = new QoSConfig();
    
    // Unlike the thread and timeout settings, blank QoS values are skipped and keep the QoSConfig
    // defaults.
    if ((setting = getSetting("qos.max.request.count")) != null && !setting.isBlank())
    {
      qosConfig.setMaxRequestCount(Integer.parseInt(setting));
    }
    
    if ((setting = getSetting("qos.max.suspend.time")) != null && !setting.isBlank())
    {
      qosConfig.setMaxSuspendMillis(Integer.parseInt(setting));
    }
    
    this.qosConfig = qosConfig;
    this.realmName = getSetting("realm.name");
    
    List<String> headers = null;
    
    // Duplicate names are dropped while keeping their first order; "X-Id Accept X-Id" gives [X-Id,
    // Accept]. The list stays null when the setting is unset or blank.
    if ((setting = getSetting("request.headers")) != null && !setting.isBlank())
    {
      headers = new ArrayList<>();
      
      for (String h : WHITESPACE_PATTERN.split(setting.trim()))
      {
        if (!headers.contains(h))
          headers.add(h);
      }
      
      if (headers.isEmpty())
        headers = null;
      else
        headers = Collections.unmodifiableList(headers);
    }
    
    this.requestHeaders = headers;
    this.requestTimeout = (setting = getSetting("request.timeout")) != null ? Integer.parseInt(setting) : 30000;
    
    String[] roles = null;
    
    // Roles are deduplicated and sorted; "user admin user" gives ["admin", "user"].
    if ((setting = getSetting("role.names")) != null && !setting.isBlank())
    {
      List<String> ls = new ArrayList<>();
      
      for (String role : WHITESPACE_PATTERN.split(setting.trim()))
      {
        if (!ls.contains(role))
          ls.add(role);
      }
      
      if (ls.size() == 0)
        roles = null;
      else
      {
        Collections.sort(ls);
        roles = ls.toArray(new String[ls.size()]);
      }
    }
    
    this.roleNames = roles;
    this.trustStoreFile = getSetting("trust.store.file");
    this.trustStorePassword = getSetting("trust.store.password");
    this.usersFile = getSetting("users.file");
    this.virtualThreads = Boolean.parseBoolean(getSetting("virtual.threads"));
    this.oidcConfigs = new HashMap<>();
    this.restApiConfigs = new HashMap<>();
    this.servletConfigs = new HashMap<>();
    this.websocketConfigs = new HashMap<>();
    
    // Matches "<app>.<kind>.<name>.<prop>". For example, "webser.servlet.orders.path" gives kind
    // "servlet", name "orders" and prop "path". Kind and name cannot contain dots, but prop can.
    final Pattern pattern = Pattern.compile("^" + this.server.getName().toLowerCase() + "\\.([\\w]+)\\.([\\w]+)\\.([\\w.]+)$");
    
    // Keys that do not match, and kinds other than the four below, are ignored. computeIfAbsent
    // creates one config per name on its first property and applies each later property to that
    // same object.
    for (Map.Entry<String,String> entry : this.server.getProperties().entrySet())
    {
      Matcher m;
      
      if ((m = pattern.matcher(entry.getKey())).matches())
      {
        String kind = m.group(1);
        String name = m.group(2);
        String prop = m.group(3);
        String v = entry.getValue();
        
        switch (kind)
        {
        case "oidc"      : this.oidcConfigs.computeIfAbsent(name, n -> new OidcConfig(n, httpServer)).setProperty(prop, v); break;
        case "restapi"   : this.restApiConfigs.computeIfAbsent(name, RestApiConfig::new).setProperty(prop, v); break;
        case "servlet"   : this.servletConfigs.computeIfAbsent(name, ServletConfig::new).setProperty(prop, v); break;
        case "websocket" : this.websocketConfigs.computeIfAbsent(name, n -> new WebSocketEndpoint(n, httpServer)).applyProperty(prop, v); break;
        
        default          : break;
        }
      }
    }
    
    // The order matters: OIDC configs are initialized before REST API configs resolve them through
    // getOidcConfig, and the maps are assigned before the loop, so that lookup works while the
    // constructor is still running.
    this.oidcConfigs.forEach((k,v) -> v.initialize());
    this.restApiConfigs.forEach((k,v) -> v.resolveOidc(this));
    this.servletConfigs.forEach((k,v) -> v.validate());
    this.websocketConfigs.forEach((k,v) -> v.validate());
  }
  
  /**
   * Looks up the prefixed property; callers treat a null result as unset.
   */
  private String getSetting(String name)
  {
    return server.getProperty(prefix + name);
  }

  final AuthType getAuthType()
  {
    return authType;
  }
  
  final boolean isTlsSniCheck()
  {
    return tlsSniCheck;
  }

  final CrossOriginConfig getCorsConfig()
  {
    return corsConfig;
  }
  
  final List<URI> getEndpoints()
  {
    return endpoints;
  }

  private List<URI> parseEndpoints()
  {
    List<URI> list = null;
    String setting;
    
    if ((setting = getSetting("endpoints")) != null && !setting.isBlank())
    {
      list = new ArrayList<>();
      
      for (String v : WHITESPACE_PATTERN.split(setting.trim()))
      {
        URI uri;
        
        try
        {
          uri = new URI(v);
        }
        catch (URISyntaxException e)
        {
          throw new IllegalArgumentException("Invalid endpoint URI: " + v);
        }
        
        // A missing scheme is replaced by "?" so that it falls to the default case and is
        // rejected.
        switch (uri.getScheme() != null ? uri.getScheme() : "?")
        {
        case "http"           : 
        case "https"          : break;
        
        default               : throw new IllegalArgumentException("Invalid endpoint protocol: " + v);
        }
        
        // getPort returns -1 when the URI has no port, so every endpoint must name its port
        // explicitly.
        int port = uri.getPort();
        
        if (port < 0 || port > 65535)
          throw new IllegalArgumentException("Endpoint port is out-of-range: " + v);
        
        if (!list.contains(uri))
          list.add(uri);
      }
      
      if (list.isEmpty())
        list = null;
      else
        list = Collections.unmodifiableList(list);
    }
    
    return list;
  }
  
  final boolean isGzipCompression()
  {
    return gzipCompression;
  }
  
  final int getIdleThreadTimeout()
  {
    return idleThreadTimeout;
  }
  
  final boolean isKeepStatistics()
  {
    return keepStatistics;
  }
  
  final String getKeyStoreFile()
  {
    return keyStoreFile;
  }
  
  final String getKeyStorePassword()
  {
    return keyStorePassword;
  }
  
  final File getLogDirectory()
  {
    return logDirectory;
  }
  
  final int getMaxThreads()
  {
    return maxThreads;
  }
  
  final int getMinThreads()
  {
    return minThreads;
  }
  
  final boolean isNeedClientAuth()
  {
    return needClientAuth;
  }
  
  final QoSConfig getQosConfig()
  {
    return qosConfig;
  }
  
  final String getRealmName()
  {
    return realmName;
  }
  
  final List<String> getRequestHeaders()
  {
    return requestHeaders;
  }
  
  final int getRequestTimeout()
  {
    return requestTimeout;
  }
  
  /**
   * Null when no roles are set; otherwise the array is sorted and has no duplicates.
   */
  final String[] getRoleNames()
  {
    return roleNames;
  }
  
  final KeyValue getStaticDocsConfig()
  {
    return staticDocsConfig;
  }
  
  final String getTrustStoreFile()
  {
    return trustStoreFile;
  }
  
  final String getTrustStorePassword()
  {
    return trustStorePassword;
  }
  
  final String getUsersFile()
  {
    return usersFile;
  }
  
  final boolean isVirtualThreads()
  {
    return virtualThreads;
  }
  
  /**
   * Returns null for an id with no "oidc" properties.
   */
  final OidcConfig getOidcConfig(String id)
  {
    return oidcConfigs.get(id);
  }
  
  /**
   * Read-only views over the live maps, in HashMap order rather than property order.
   */
  final Collection<RestApiConfig> getRestApiConfigs()
  {
    return Collections.unmodifiableCollection(restApiConfigs.values());
  }
  
  final Collection<ServletConfig> getServletConfigs()
  {
    return Collections.unmodifiableCollection(servletConfigs.values());
  }
  
  final Collection<WebSocketEndpoint> getWebsocketConfigs()
  {
    return Collections.unmodifiableCollection(websocketConfigs.values());
  }
}

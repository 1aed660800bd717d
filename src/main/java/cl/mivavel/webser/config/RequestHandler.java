/*
 * Turns each Jetty HTTP request into a Message sent through the ServerApp, and turns the reply
 * Message back into the HTTP response. handle copies the method, path, content type, negotiated
 * accept type, user name, query parameters and configured headers into the message. It reads the
 * whole body, picks a target name from the servlet's prefix plus either its fixed path or the
 * request path, and waits up to the timeout for the reply. The reply's status is mapped into the
 * HTTP range, and its bytes, text or a JSON/XML summary become the body. Its properties become
 * headers; failures are logged and passed to callback.failed.
 */
package cl.mivavel.webser.config;

import cl.mivavel.lib.message.Message;
import cl.mivavel.lib.message.Message.Label;
import cl.mivavel.lib.util.Convert;
import cl.mivavel.lib.util.UByteArrayOutputStream;
import cl.mivavel.webser.ServerApp;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.Fields.Field;

final class RequestHandler extends Handler.Abstract
{
  private final List<String> requestHeaders;
  private final ServerApp server;
  private final JettyWebServer webServer;
  private final int timeoutMs;
  
  /**
   * Built as scheme + ':' + host + '.', or host + '.' when no scheme is set; for example scheme
   * "rest" and host "api" give "rest:api.".
   */
  private final String messagePrefix;
  private final String endpointName;
  /**
   * True unless the servlet path starts with '*'; then the target name is derived per request from
   * the path. The path must be non-empty, or charAt(0) throws.
   */
  private final boolean fixedPath;

  RequestHandler(JettyWebServer server, ServerConfig config, ServletConfig servlet) 
  {
    this.webServer = server;
    this.server = server.getApp();
    this.timeoutMs = config.getRequestTimeout();
    this.requestHeaders = config.getRequestHeaders();
    
    String scheme = servlet.getScheme();
    String prefix = servlet.getHost() + '.';
    
    this.messagePrefix = scheme != null ? scheme + ':' + prefix : prefix;
    this.endpointName = servlet.getPath();
    this.fixedPath = endpointName.charAt(0) != '*';
  }

  @Override
  public final boolean handle(
    final Request request, 
    final Response response, 
    final Callback callback) throws Exception 
  {
    try
    {
      final String method = request.getMethod();
      // Each request gets the name returned by nextInstanceName as its ReplyPath label.
      final String replyPath = webServer.nextInstanceName();
      
      final Message req = new Message();
      
      req.putLabel(Label.ReplyPath, replyPath);
      req.putLabel(Label.MethodName, method);
      
      String info = Request.getPathInContext(request);
      
      if (info != null)
        req.putLabel(Label.PathInfo, info);

      HttpFields reqHeaders = request.getHeaders();
      String reqContentType = reqHeaders.get(HttpHeader.CONTENT_TYPE);
      
      if (reqContentType != null)
        req.putLabel(Label.ContentType, reqContentType);

      String respContentType = null;
      String acceptTypes = reqHeaders.get(HttpHeader.ACCEPT);
      
      if (acceptTypes != null && !acceptTypes.isBlank())
      {
        String type = acceptTypes;
        int ix;
        
        if ((ix = acceptTypes.indexOf(',')) >= 0)
          type = type.substring(0, ix).trim();
        
        if ((ix = type.indexOf(';')) >= 0)
          type = type.substring(0, ix).trim();
        
        respContentType = switch (type)
        {
        case "text/json"           : yield "application/json";
        case "text/xml"            : yield "application/xml";
        case "application/json"    : yield "application/json";
        case "application/xml"     : yield "application/xml";
        // A wildcard echoes the request's own content type, which may be null and then adds no
        // AcceptType label.
        case "*/*"                 : yield reqContentType;

        // Unmatched types yield the whole original Accept header, not the trimmed first entry;
        // "text/html,application/xhtml+xml" is passed on unchanged.
        default                    : yield acceptTypes;
        };
      }
      else
        respContentType = reqContentType;

      if (respContentType != null)
        req.putLabel(Label.AcceptType, respContentType);

      String user = null;
      Request.AuthenticationState authState = Request.getAuthenticationState(request);
      
      if (authState != null)
      {
        Principal principal = authState.getUserPrincipal();
        user = principal == null ? null : principal.getName();
      }

      if (user != null)
        req.putLabel(Label.Authorization, user);
      
      Fields queryParams = Request.extractQueryParameters(request);
      
      if (queryParams != null && !queryParams.isEmpty())
      {
        for (Field param : queryParams)
          req.putText(param.getName(), param.getValue());
      }
      
      // Only header names listed in the configuration are copied, as text properties; names absent
      // from the request are skipped.
      if (requestHeaders != null && !requestHeaders.isEmpty())
      {
        for (String name : requestHeaders)
        {
          String value;
          
          if ((value = reqHeaders.get(name)) != null)
            req.putText(name, value);
        }
      }
      
      long contentLength = request.getLength();
      // The initial buffer matches the declared length when it is between 1 and 4095, otherwise
      // 4096; a length of 100 gives 100, while 10000 or an unknown -1 gives 4096. The loop below
      // reads the whole body either way.
      int capacity = contentLength > 0 && contentLength < 4096 ? (int) contentLength : 4096;
      byte[] body;
      
      try (UByteArrayOutputStream bos = new UByteArrayOutputStream(capacity))
      {
        try (InputStream bis = Content.Source.asInputStream(request))
        {
          byte[] buf = new byte[4096];
          
          for (int n; (n = bis.read(buf)) != -1; )
            bos.write(buf, 0, n);
        }
        
        body = bos.toByteArray();
      }
      
      if (reqContentType != null)
      {
        Matcher m;
        
        // Only text/plain is decoded to text, with its charset or ASCII by default; "text/plain;
        // charset=UTF-8" gives "UTF-8". An unknown charset name throws and ends in the catch block
        // below.
        if ((m = textPlainPattern.matcher(reqContentType)).matches())
        {
          String charset = m.group(1);
          if (charset == null) charset = "ASCII";
          req.setText(new String(body, charset));
        }
        else
          req.setBytes(body);
      }
      else
        req.setBytes(body);
      
      String name;
      
      if (fixedPath)
        name = endpointName;
      else
      {
        // The path loses its leading slash, slashes become underscores and it is uppercased;
        // "/orders/list" gives "ORDERS_LIST". A null path or "/" falls back to the method, so the
        // target becomes for example "api.GET".
        if (info != null && info.length() >= 2)
          name = info.substring(1).replace('/', '_').toUpperCase();
        else
          name = method;
      }
      
      name = messagePrefix + name;
      
      Integer ms;
      // A timeoutMS property on the message, when present, may shorten the configured timeout for
      // this call only, never lengthen it.
      int timeout = (ms = req.getInteger("timeoutMS")) != null ? Math.min(ms, timeoutMs) : timeoutMs;
      Message resp = server.sendRequest(name, req, timeout);
      int status = resp.getStatus();
      
      // Statuses 100 to 599 pass unchanged, -599 to -100 are negated (-404 gives 404), any other
      // non-negative value such as 0 gives 200, and any other negative value gives 500.
      if (100 <= status && status <= 599)
        ;
      else if (-599 <= status && status <= -100)
        status = -status;
      else
        status = status >= 0 ? 200 : 500;
      
      response.setStatus(status);

      // From here only the reply's own ContentType label counts; the negotiated AcceptType was
      // just passed along on the request. Bytes win over text, and text wins over a generated JSON
      // or XML summary.
      respContentType = resp.getLabel(Label.ContentType);
      body = resp.getBytes();
      
      if (body != null)
      {
        if (respContentType == null)
          respContentType = "application/octet-stream";
      }
      else
      {
        String text = resp.getText();
        
        if (text != null)
        {
          if (respContentType == null)
            respContentType = "text/plain;charset=utf-8";
          
          body = text.getBytes(StandardCharsets.UTF_8);
        }
        else if ("application/json".equals(respContentType))
        {
          // Builds a flat object of the status and each property with a non-empty key and non-null
          // value, all values as strings; for example {"status":200,"id":"7"}.
          final StringBuilder b = new StringBuilder(100);
          
          b.append('{');
          b.append("\"status\":").append(resp.getStatus());
          
          if ((text = resp.getText()) != null)
          {
            b.append(",\"text\":\"");
            escapeJson(b, text);
            b.append('"');
          }

          resp.getPropertyEntries().forEach(entry ->
          {
            String key;
            Serializable value;
            
            if ((key = entry.getKey()) != null 
             && !key.isEmpty()
             && (value = entry.getValue()) != null)
            {
              b.append(",\"");
              escapeJson(b, key);
              b.append("\":\"");
              escapeJson(b, value.toString());
              b.append('"');
            }
          });
          
          b.append('}');
          
          body = b.toString().getBytes(StandardCharsets.UTF_8);
        }
        else if ("application/xml".equals(respContentType))
        {
          // Each property becomes an element named by its escaped key; for example
          // <reply><status>200</status><id>7</id></reply>.
          final StringBuilder b = new StringBuilder(100);
          
          b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply>");
          b.append("<status>").append(resp.getStatus()).append("</status>");

          if ((text = resp.getText()) != null)
          {
            b.append("<text>");
            escapeXml(b, text);
            b.append("</text>");
          }
          
          resp.getPropertyEntries().forEach(entry ->
          {
            String key;
            Serializable value;
            
            if ((key = entry.getKey()) != null 
             && !key.isEmpty()
             && (value = entry.getValue()) != null)
            {
              b.append('<');
              escapeXml(b, key);
              b.append('>');
              escapeXml(b, value.toString());
              b.append("</");
              escapeXml(b, key);
              b.append('>');
            }
          });
          
          b.append("</reply>");
          body = b.toString().getBytes(StandardCharsets.UTF_8);
        }
        else
          ; // no body
      }
      
      // Every reply property also becomes a response header, except those with a null key or
      // value. Content-Type is put afterwards, so it replaces any property with that name.
      HttpFields.Mutable out = response.getHeaders();

      resp.getPropertyEntries().forEach(entry ->
      {
        if (entry.getKey() != null && entry.getValue() != null)
          out.put(entry.getKey(), entry.getValue().toString());
      });
      
      if (respContentType != null)
        out.put(HttpHeader.CONTENT_TYPE, respContentType);
      
      out.put(HttpHeader.CACHE_CONTROL, "no-cache"); // prevent caching
      out.put(HttpHeader.PRAGMA, "no-cache"); // prevent caching

      // The body is written only when non-empty, and the stream is closed before succeeded is
      // called.
      if (body != null && body.length > 0)
      {
        try (OutputStream bos = Content.Sink.asOutputStream(response))
        {
          bos.write(body, 0, body.length);
        }
      }
      
      callback.succeeded();
    }
    catch (Throwable ex)
    {
      String text = Convert.getMessages(ex);
      server.severe("Error handling web request: %s", text);
      callback.failed(ex);
    }
    
    return true;
  }
  
  /**
   * Matches text/plain alone or with a charset parameter after zero or more spaces; group 1 is the
   * charset name, or null when absent.
   */
  private static final Pattern textPlainPattern = 
    Pattern.compile("^text/plain(?:; *charset=([\\w-]+))?$");

  private static void escapeJson(final StringBuilder b, final String s)
  {
    final int len = s.length();
    char c;
    
    for (int i = 0; i < len; i++)
    {
      switch (c = s.charAt(i))
      {
      case '\\'     :
      case '"'      : b.append('\\').append(c); break;
      
      default       : 
        if (c < ' ')
        {
          b.append("\\u");
          String hex = Integer.toHexString(c);
          
          switch (hex.length())
          {
          case 1        : b.append("000"); break;
          case 2        : b.append("00"); break;
          case 3        : b.append("0"); break;
          
          default       : break;
          }
          
          b.append(hex);          
        }
        else
          b.append(c); 
      
        break;
      }
    }
  }

  /**
   * Replaces '<', '>' and '&' with numeric character references and copies all other characters
   * unchanged.
   */
  private static void escapeXml(final StringBuilder b, final String s)
  {
    final int len = s.length();
    char c;
    
    for (int i = 0; i < len; i++)
    {
      switch (c = s.charAt(i))
      {
      case '<'      : b.append("&#60;"); break;
      case '>'      : b.append("&#62;"); break;
      case '&'      : b.append("&#38;"); break;
      
      default       : b.append(c); break;
      }
    }
  }
  
}  // end class RequestHandler

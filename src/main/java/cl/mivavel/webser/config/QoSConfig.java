package cl.mivavel.webser.config;

import java.time.Duration;

import org.eclipse.jetty.server.handler.QoSHandler;

/**
 * QoS settings: the maximum number of requests served at once, and how long a request beyond it
 * may wait.
 */
final class QoSConfig
{
  private Integer maxRequestCount;
  private Integer maxSuspendMillis;
  
  final void setMaxRequestCount(int count)
  {
    this.maxRequestCount = count;
  }
  
  final void setMaxSuspendMillis(int millis)
  {
    this.maxSuspendMillis = millis;
  }
  
  final boolean isConfigured()
  {
    return maxRequestCount != null;
  }
  
  final void applyTo(QoSHandler handler)
  {
    handler.setMaxRequestCount(maxRequestCount);
    
    if (maxSuspendMillis != null)
      handler.setMaxSuspend(Duration.ofMillis(maxSuspendMillis));
  }
}

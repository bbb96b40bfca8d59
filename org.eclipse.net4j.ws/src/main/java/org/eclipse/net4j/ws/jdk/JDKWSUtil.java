package org.eclipse.net4j.ws.jdk;

import java.net.http.HttpClient;
import java.time.Duration;

import javax.net.ssl.SSLContext;

import org.eclipse.net4j.internal.ws.jdk.JDKMessageConnectionFactory;
import org.eclipse.net4j.util.factory.IFactory;

/**
 * Convenience factory methods for creating message connection factories for JDK 11+
 * Java native WebSocket connections.
 *
 */
public final class JDKWSUtil
{
  private JDKWSUtil()
  {
  }

  /**
   * Creates a message connection factory with default options.
   */
  public static IFactory createMessageConnectionFactory(final String providerType, final SSLContext sslContext)
  {
    // Uses the shared default instance: 10 s connect timeout, 20 s heartbeat interval, 32767
    // maximum message size.
    return createMessageConnectionFactory(providerType, sslContext, JDKWSOptions.defaults());
  }

  /**
   * Creates a message connection factory with custom options.
   */
  public static IFactory createMessageConnectionFactory(final String providerType, final SSLContext sslContext,
      final JDKWSOptions options)
  {
    return new JDKMessageConnectionFactory(providerType, sslContext, options);
  }

  /**
   * Creates a message connection factory for the given client with a custom WebSocket connect timeout.
   */
  public static IFactory createMessageConnectionFactory(final String providerType, final HttpClient client,
      final Duration webSocketConnectTimeout)
  {
    // Only the connect timeout is overridden; heartbeat and message size keep the builder
    // defaults. A null timeout throws NullPointerException and a zero, negative or sub-millisecond
    // one IllegalArgumentException, before any factory is created.
    JDKWSOptions options = JDKWSOptions.builder().webSocketConnectTimeout(webSocketConnectTimeout).build();
    return createMessageConnectionFactory(providerType, client, options);
  }

  /**
   * Creates a message connection factory for the given client with custom options.
   */
  public static IFactory createMessageConnectionFactory(final String providerType, final HttpClient client,
      final JDKWSOptions options)
  {
    return new JDKMessageConnectionFactory(providerType, client, options);
  }
}

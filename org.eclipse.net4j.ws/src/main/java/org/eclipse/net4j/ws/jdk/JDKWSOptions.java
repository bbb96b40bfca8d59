/*
 * Holds three immutable WebSocket settings: connect timeout, heartbeat interval and maximum
 * message size. A Builder starts from fixed defaults and its chained setters store values
 * unchecked. build() validates them all and hands the builder to the private constructor, which
 * copies the fields.
 */
package org.eclipse.net4j.ws.jdk;

import java.time.Duration;
import java.util.Objects;

/**
 * Configuration options for JDK 11+ Java native WebSocket connections.
 *
 */
public final class JDKWSOptions
{
  /**
   * Built once from an untouched builder, giving a 10 second connect timeout, 20 second heartbeat
   * and 32767 maximum message size.
   */
  private static final JDKWSOptions DEFAULTS = new Builder().build();

  private final Duration webSocketConnectTimeout;

  private final Duration heartbeatInterval;

  private final int maxMessageSize;

  /**
   * Only reached from build(), so the copied values have already passed validation.
   */
  private JDKWSOptions(Builder builder)
  {
    webSocketConnectTimeout = builder.webSocketConnectTimeout;
    heartbeatInterval = builder.heartbeatInterval;
    maxMessageSize = builder.maxMessageSize;
  }

  public static JDKWSOptions defaults()
  {
    return DEFAULTS;
  }

  public static Builder builder()
  {
    return new Builder();
  }

  public Duration getWebSocketConnectTimeout()
  {
    return webSocketConnectTimeout;
  }

  public Duration getHeartbeatInterval()
  {
    return heartbeatInterval;
  }

  public int getMaxMessageSize()
  {
    return maxMessageSize;
  }

  /**
   * Builds {@link JDKWSOptions} instances.
   */
  public static final class Builder
  {
    private Duration webSocketConnectTimeout = Duration.ofSeconds(10L);

    private Duration heartbeatInterval = Duration.ofSeconds(20L);

    private int maxMessageSize = 32767;

    private Builder()
    {
    }

    /**
     * Setters accept anything, including null; a bad value fails only when build() runs.
     */
    public Builder webSocketConnectTimeout(Duration timeout)
    {
      this.webSocketConnectTimeout = timeout;
      return this;
    }

    public Builder heartbeatInterval(Duration interval)
    {
      this.heartbeatInterval = interval;
      return this;
    }

    public Builder maxMessageSize(int size)
    {
      this.maxMessageSize = size;
      return this;
    }

    public JDKWSOptions build()
    {
      validateDuration(webSocketConnectTimeout, "webSocketConnectTimeout");
      validateDuration(heartbeatInterval, "heartbeatInterval");

      // Inclusive range, so 4 and 32767 pass while 3 or 32768 throw.
      if (maxMessageSize < 4 || maxMessageSize > 32767)
      {
        throw new IllegalArgumentException("maxMessageSize must be between 4 and 32767");
      }

      return new JDKWSOptions(this);
    }

    /**
     * Null throws NullPointerException carrying the field name. Overflow in toMillis becomes
     * IllegalArgumentException. A duration under one millisecond, such as 500 microseconds,
     * truncates to 0 and is rejected.
     */
    private static void validateDuration(Duration duration, String name)
    {
      Objects.requireNonNull(duration, name);

      long millis;
      try
      {
        millis = duration.toMillis();
      }
      catch (ArithmeticException ex)
      {
        throw new IllegalArgumentException(name + " must be representable in milliseconds", ex);
      }

      if (duration.isZero() || duration.isNegative() || millis <= 0)
      {
        throw new IllegalArgumentException(name + " must convert to a positive millisecond value");
      }
    }
  }
}

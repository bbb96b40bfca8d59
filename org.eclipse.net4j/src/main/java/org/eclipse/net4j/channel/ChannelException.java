package org.eclipse.net4j.channel;

/**
 * Thrown when a channel can not be opened or used.
 */
public class ChannelException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ChannelException(String message)
  {
    super(message);
  }

  public ChannelException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

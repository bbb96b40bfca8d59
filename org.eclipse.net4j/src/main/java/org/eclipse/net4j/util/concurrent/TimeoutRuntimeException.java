package org.eclipse.net4j.util.concurrent;

/**
 * An unchecked exception that reports a timeout.
 */
public class TimeoutRuntimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public TimeoutRuntimeException(String message)
  {
    super(message);
  }
}

/*
 * Unchecked failure of activation or deactivation, into which Lifecycle wraps any other exception
 * through the cause constructor.
 */
package org.eclipse.net4j.util.lifecycle;

/**
 * Reports a failed activation or deactivation.
 */
public class LifecycleException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public LifecycleException(String message)
  {
    super(message);
  }

  public LifecycleException(Throwable cause)
  {
    super(cause);
  }
}

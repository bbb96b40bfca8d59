package org.eclipse.net4j.signal;

/**
 * Thrown by a signal whose {@link SignalProtocol protocol} is deactivated while the signal runs.
 */
public class SignalProtocolDeactivatedException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public SignalProtocolDeactivatedException()
  {
    super("Signal protocol deactivated");
  }
}

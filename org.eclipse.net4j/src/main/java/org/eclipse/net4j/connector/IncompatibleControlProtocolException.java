package org.eclipse.net4j.connector;

/**
 * Thrown when the peer does not speak the local version of the control protocol.
 */
public class IncompatibleControlProtocolException extends ConnectorException
{
  private static final long serialVersionUID = 1L;

  public IncompatibleControlProtocolException(String message)
  {
    super(message);
  }

  public IncompatibleControlProtocolException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

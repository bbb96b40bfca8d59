package org.eclipse.net4j.connector;

/**
 * Thrown when a connector can not connect or stay connected.
 */
public class ConnectorException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ConnectorException(String message)
  {
    super(message);
  }

  public ConnectorException(String message, Throwable cause)
  {
    super(message, cause);
  }
}

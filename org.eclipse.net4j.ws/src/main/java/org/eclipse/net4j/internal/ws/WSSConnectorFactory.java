package org.eclipse.net4j.internal.ws;

/**
 * Creates {@link WSConnector connectors} for secure WebSockets.
 */
public class WSSConnectorFactory extends WSConnectorFactory
{
  public static final String TYPE = "wss";

  public WSSConnectorFactory()
  {
    super(TYPE);
  }
}

package org.eclipse.net4j.internal.ws;

/**
 * Creates {@link WSAcceptor acceptors} for secure WebSockets.
 */
public class WSSAcceptorFactory extends WSAcceptorFactory
{
  public WSSAcceptorFactory()
  {
    super(WSSConnectorFactory.TYPE);
  }
}

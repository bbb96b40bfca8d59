/*
 * Looks up secure WebSocket acceptors and connectors in a managed container under the factory type
 * "wss", and builds connector descriptions the same way as for plain WebSockets.
 */
package org.eclipse.net4j.ws;

import java.net.URI;

import org.eclipse.net4j.util.container.IManagedContainer;

/**
 * Static helpers for secure WebSocket {@link IWSAcceptor acceptors} and {@link IWSConnector connectors}.
 */
public final class WSSUtil
{
  private WSSUtil()
  {
  }

  public static IWSAcceptor getAcceptor(IManagedContainer container, String name)
  {
    return (IWSAcceptor)container.getElement("org.eclipse.net4j.acceptors", "wss", name);
  }

  public static IWSConnector getConnector(IManagedContainer container, URI serviceURI, String acceptorName)
  {
    // The description carries no extra arguments, so no provider or cookies are set.
    return (IWSConnector)container.getElement("org.eclipse.net4j.connectors", "wss",
        getConnectorDescription(serviceURI, acceptorName));
  }

  /**
   * @see WSUtil#getConnectorDescription(URI, String, String...)
   */
  public static String getConnectorDescription(URI serviceURI, String acceptorName, String... args)
  {
    return WSUtil.getConnectorDescription(serviceURI, acceptorName, args);
  }
}

package org.eclipse.net4j.ws;

import java.net.URI;

import org.eclipse.net4j.internal.ws.WSConnectorFactory;
import org.eclipse.net4j.util.container.IManagedContainer;

/**
 * Static helpers for WebSocket {@link IWSAcceptor acceptors} and {@link IWSConnector connectors}.
 */
public final class WSUtil
{
  private WSUtil()
  {
  }

  public static IWSAcceptor getAcceptor(IManagedContainer container, String name)
  {
    return (IWSAcceptor)container.getElement("org.eclipse.net4j.acceptors", "ws", name);
  }

  public static IWSConnector getConnector(IManagedContainer container, URI serviceURI, String acceptorName)
  {
    return (IWSConnector)container.getElement("org.eclipse.net4j.connectors", "ws",
        getConnectorDescription(serviceURI, acceptorName));
  }

  public static String getConnectorDescription(String serviceURI, String acceptorName)
  {
    return getConnectorDescription(URI.create(serviceURI), acceptorName);
  }

  /**
   * Returns <code>host[:port]/path/@acceptorName</code>, the name percent-encoded, followed by the arguments
   * (<code>provider:type</code>, <code>cookie:name=value</code>), each after a <code>|</code>.
   *
   * @throws IllegalArgumentException if an argument contains CR or LF.
   */
  public static String getConnectorDescription(URI serviceURI, String acceptorName, String... args)
  {
    return WSConnectorFactory.getDescription(serviceURI, acceptorName, args);
  }
}

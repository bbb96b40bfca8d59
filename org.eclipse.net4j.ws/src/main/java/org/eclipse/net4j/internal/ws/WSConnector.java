/*
 * Holds the parameters that WSConnectorFactory parsed. It takes its message connection from
 * outside through setMessageConnection, which only installs it as the connector's connection.
 */
package org.eclipse.net4j.internal.ws;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.eclipse.net4j.util.security.INegotiationContext;
import org.eclipse.net4j.ws.IWSConnector;
import org.eclipse.spi.net4j.MessageConnector;

/**
 * The client side of a WebSocket connection to a named acceptor.
 */
public class WSConnector extends MessageConnector implements IWSConnector
{
  private final URI serviceURI;

  private final String acceptorName;

  private final String providerType;

  /**
   * Kept as passed in, without a copy.
   */
  private final List<HttpCookie> cookies;

  public WSConnector(URI serviceURI, String acceptorName, String providerType, List<HttpCookie> cookies)
  {
    this.serviceURI = serviceURI;
    this.acceptorName = acceptorName;
    this.providerType = providerType;
    this.cookies = cookies;
  }

  @Override
  public URI getServiceURI()
  {
    return serviceURI;
  }

  @Override
  public String getAcceptorName()
  {
    return acceptorName;
  }

  @Override
  public String getProviderType()
  {
    return providerType;
  }

  @Override
  public List<HttpCookie> getCookies()
  {
    return cookies;
  }

  @Override
  public void setMessageConnection(IMessageConnection messageConnection)
  {
    setConnection(messageConnection);
  }

  @Override
  public String getURL()
  {
    // Appends the prefix and the percent-encoded name to the service URI, which already ends in a
    // slash when the factory builds it; a name "a b" is appended as a%20b.
    return serviceURI + ACCEPTOR_NAME_PREFIX + WSConnectorFactory.encode(acceptorName);
  }

  @Override
  protected INegotiationContext createNegotiationContext()
  {
    // Wraps the inherited context so negotiators can also reach this connector.
    return new WSNegotiationContext(this, super.createNegotiationContext());
  }
}

package org.eclipse.net4j.ws;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.spi.net4j.MessageConnector;

/**
 * A WebSocket-specific {@link IConnector connector} extension that adds the
 * {@link #setMessageConnection(MessageConnector.IMessageConnection) message connection} property.
 *
 */
public interface IWSConnector extends IConnector
{
  /**
   * The reserved prefix for connection attempts that should initiate being accepted by an
   * {@link org.eclipse.net4j.acceptor.IAcceptor acceptor}.
   * The rest of the {@link URI#getPath() path} is the name of the acceptor e.g. <tt>ws://localhost:80/@acceptor1</tt>
   */
  public static final String ACCEPTOR_NAME_PREFIX = "@";

  /**
   * Connectors encode the acceptor to use as an HTTP request header.
   */
  public static final String ACCEPTOR_HEADER_NAME = "Net4jAcceptor";

  public URI getServiceURI();

  public String getAcceptorName();

  public String getProviderType();

  public List<HttpCookie> getCookies();

  public void setMessageConnection(MessageConnector.IMessageConnection messageConnection);
}

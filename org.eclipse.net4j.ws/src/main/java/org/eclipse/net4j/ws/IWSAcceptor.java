package org.eclipse.net4j.ws;

import org.eclipse.net4j.acceptor.IAcceptor;
import org.eclipse.spi.net4j.MessageConnector;

/**
 * A WebSocket-specific {@link IAcceptor acceptor} extension that adds the abstract {@link #getName() name} property.
 *
 */
public interface IWSAcceptor extends IAcceptor
{
  public String getName();

  public String getType();

  /**
   * Receives each incoming message connection this acceptor is meant to take over.
   */
  public void accept(MessageConnector.IMessageConnection connection);
}

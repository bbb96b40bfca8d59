package org.eclipse.net4j.connector;

import org.eclipse.net4j.acceptor.IAcceptor;

/**
 * A {@link IConnector connector} that an {@link IAcceptor acceptor} has created for an incoming connection.
 */
public interface IServerConnector extends IConnector
{
  public IAcceptor getAcceptor();
}

package org.eclipse.net4j.acceptor;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.container.IContainer;

/**
 * Accepts incoming connections and holds a {@link IConnector connector} for each.
 */
public interface IAcceptor extends IContainer<IConnector>
{
  public IConnector[] getAcceptedConnectors();
}

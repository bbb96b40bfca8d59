/*
 * Base for acceptors, which hold the connectors they accept as their container elements.
 */
package org.eclipse.spi.net4j;

import org.eclipse.net4j.acceptor.IAcceptor;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.container.Container;

/**
 * The base of {@link IAcceptor acceptors}.
 */
public abstract class Acceptor extends Container<IConnector> implements IAcceptor
{
  protected Acceptor()
  {
  }
}

package org.eclipse.spi.net4j;

import org.eclipse.net4j.connector.IConnector;

/**
 * The internal view of a {@link IConnector connector}.
 */
public interface InternalConnector extends IConnector
{
  public TransportConfig getConfig();
}

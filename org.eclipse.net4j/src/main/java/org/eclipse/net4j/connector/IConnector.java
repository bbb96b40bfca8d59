package org.eclipse.net4j.connector;

import org.eclipse.net4j.ILocationAware;
import org.eclipse.net4j.channel.ChannelException;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.protocol.IProtocol;
import org.eclipse.net4j.util.container.IContainer;

/**
 * Multiplexes {@link IChannel channels} over one transport connection.
 */
public interface IConnector extends ILocationAware, IContainer<IChannel>
{
  public ConnectorState getState();

  /**
   * @return the URL of the peer, or <code>null</code> if this connector has none.
   */
  public default String getURL()
  {
    return null;
  }

  /**
   * Waits until the connection is established.
   *
   * @throws ConnectorException if it fails or is not established in time.
   */
  public void waitForConnection(long timeout) throws ConnectorException;

  /**
   * Opens a channel for the protocol and registers it with the peer.
   */
  public IChannel openChannel(IProtocol<?> protocol) throws ChannelException;

  public void setOpenChannelTimeout(long timeout);

  public void close();
}

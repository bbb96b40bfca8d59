package org.eclipse.spi.net4j;

import java.util.Queue;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.channel.IChannel;

/**
 * The internal view of a {@link IChannel channel}. Connectors compare channels by identity.
 */
public interface InternalChannel extends IChannel
{
  public void setID(short id);

  public boolean isActive();

  /**
   * Returns the queue of buffers waiting to be sent; it is locked while it is changed or checked.
   */
  public Queue<IBuffer> getSendQueue();

  /**
   * Delivers a buffer that the connector has received for this channel.
   */
  public void handleBufferFromMultiplexer(IBuffer buffer);
}

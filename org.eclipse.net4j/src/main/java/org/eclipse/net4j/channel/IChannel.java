package org.eclipse.net4j.channel;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferHandler;

/**
 * A channel of buffers that a connector multiplexes over its transport.
 */
public interface IChannel
{
  public short getID();

  public void setReceiveHandler(IBufferHandler receiveHandler);

  /**
   * Queues the buffer for sending; the channel owns it from now on.
   */
  public void sendBuffer(IBuffer buffer);

  public void close();
}

package org.eclipse.net4j.buffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * One frame of a channel: a short channel ID, a short payload size and the payload.
 */
public interface IBuffer
{
  public short getChannelID();

  public BufferState getState();

  public ByteBuffer getByteBuffer();

  /**
   * Starts putting the payload of a frame for the given channel.
   *
   * @return the byte buffer, positioned at the start of the payload.
   */
  public ByteBuffer startPutting(short channelID);

  /**
   * Completes the header and makes the payload readable, as if the frame had been received.
   */
  public void flip();

  /**
   * Writes the frame, or the rest of it, to the socket channel.
   *
   * @return <code>true</code> if the frame has been written completely.
   */
  public boolean write(SocketChannel socketChannel) throws IOException;

  /**
   * Hands this buffer back to its provider.
   */
  public void release();
}

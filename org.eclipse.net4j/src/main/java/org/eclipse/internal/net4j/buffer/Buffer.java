/*
 * Each frame lives in one heap ByteBuffer: bytes 0 to 1 hold the channel ID, bytes 2 to 3 the
 * payload size, and the payload starts at offset 4. After startPutting, either flip makes the
 * payload readable as if it had been received, or write sends header and payload to a socket.
 */
package org.eclipse.internal.net4j.buffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.eclipse.net4j.buffer.BufferState;
import org.eclipse.net4j.buffer.IBufferProvider;
import org.eclipse.spi.net4j.InternalBuffer;

/**
 * A heap buffer that holds one frame and goes back to its provider when released.
 */
public class Buffer implements InternalBuffer
{
  private static final int HEADER_SIZE = 4;

  private final ByteBuffer byteBuffer;

  private IBufferProvider bufferProvider;

  private volatile BufferState state = BufferState.INITIAL;

  public Buffer(IBufferProvider provider, short capacity)
  {
    bufferProvider = provider;
    byteBuffer = ByteBuffer.allocate(capacity);
  }

  @Override
  public void setBufferProvider(IBufferProvider bufferProvider)
  {
    this.bufferProvider = bufferProvider;
  }

  @Override
  public short getChannelID()
  {
    return byteBuffer.getShort(0);
  }

  @Override
  public BufferState getState()
  {
    return state;
  }

  @Override
  public ByteBuffer getByteBuffer()
  {
    return byteBuffer;
  }

  @Override
  public ByteBuffer startPutting(short channelID)
  {
    state = BufferState.PUTTING;
    byteBuffer.clear();
    // The size stays a zero placeholder until putPayloadSize fills it in; the buffer is returned
    // positioned at the payload.
    return byteBuffer.putShort(channelID).putShort((short)0);
  }

  @Override
  public void flip()
  {
    // After 10 payload bytes the position is 14: the header gets size 10, the limit becomes 14,
    // and reading starts at 4, past the header.
    putPayloadSize(byteBuffer).flip().position(HEADER_SIZE);
    state = BufferState.GETTING;
  }

  @Override
  public boolean write(SocketChannel socketChannel) throws IOException
  {
    if (state == BufferState.PUTTING)
    {
      // Only the first write of a frame completes the header and rewinds to 0; later calls go on
      // from where the last partial write stopped.
      putPayloadSize(byteBuffer).flip();
      state = BufferState.WRITING;
    }

    socketChannel.write(byteBuffer);
    return !byteBuffer.hasRemaining();
  }

  @Override
  public void release()
  {
    // A release while already released is ignored, so the provider is not handed the buffer twice
    // in a row.
    if (state != BufferState.RELEASED)
    {
      state = BufferState.RELEASED;
      bufferProvider.retainBuffer(this);
    }
  }

  @Override
  public String toString()
  {
    return "Buffer[" + getChannelID() + ", " + state + "]";
  }

  /**
   * Writes the size of the payload that has been put so far into the header.
   */
  public static ByteBuffer putPayloadSize(ByteBuffer byteBuffer)
  {
    return byteBuffer.putShort(2, (short)(byteBuffer.position() - HEADER_SIZE));
  }
}

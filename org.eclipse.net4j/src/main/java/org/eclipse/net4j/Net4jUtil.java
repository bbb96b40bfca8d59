package org.eclipse.net4j;

import java.nio.ByteBuffer;

import org.eclipse.internal.net4j.buffer.Buffer;
import org.eclipse.internal.net4j.buffer.BufferFactory;
import org.eclipse.net4j.buffer.BufferState;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferProvider;

/**
 * Static helpers for buffers.
 */
public final class Net4jUtil
{
  private Net4jUtil()
  {
  }

  public static IBufferProvider createBufferFactory(short bufferCapacity)
  {
    return new BufferFactory(bufferCapacity);
  }

  /**
   * Returns a readable view of the whole frame (header and payload) without changing the buffer's position or state.
   */
  public static ByteBuffer prepareForSending(IBuffer buffer)
  {
    ByteBuffer byteBuffer = buffer.getByteBuffer();
    if (buffer.getState() == BufferState.PUTTING)
    {
      return Buffer.putPayloadSize(byteBuffer).duplicate().flip();
    }

    return byteBuffer.duplicate().position(0);
  }
}

package org.eclipse.internal.net4j.buffer;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferProvider;

/**
 * Provides a new {@link Buffer} of a fixed capacity on each request.
 */
public class BufferFactory implements IBufferProvider
{
  private final short bufferCapacity;

  public BufferFactory(short bufferCapacity)
  {
    this.bufferCapacity = bufferCapacity;
  }

  @Override
  public short getBufferCapacity()
  {
    return bufferCapacity;
  }

  @Override
  public IBuffer provideBuffer()
  {
    return new Buffer(this, bufferCapacity);
  }

  @Override
  public void retainBuffer(IBuffer buffer)
  {
    // Released buffers are left to the garbage collector.
  }
}

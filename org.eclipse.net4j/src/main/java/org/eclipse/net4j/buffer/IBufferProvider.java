package org.eclipse.net4j.buffer;

/**
 * Provides {@link IBuffer buffers} of one capacity and takes them back when they are released.
 */
public interface IBufferProvider
{
  public short getBufferCapacity();

  public IBuffer provideBuffer();

  public void retainBuffer(IBuffer buffer);
}

package org.eclipse.spi.net4j;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferProvider;

/**
 * The internal view of a {@link IBuffer buffer}.
 */
public interface InternalBuffer extends IBuffer
{
  public void setBufferProvider(IBufferProvider bufferProvider);
}

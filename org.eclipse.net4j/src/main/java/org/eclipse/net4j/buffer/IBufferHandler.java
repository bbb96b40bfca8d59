package org.eclipse.net4j.buffer;

/**
 * Takes over {@link IBuffer buffers}, e.g. the ones a channel receives.
 */
@FunctionalInterface
public interface IBufferHandler
{
  public void handleBuffer(IBuffer buffer);
}

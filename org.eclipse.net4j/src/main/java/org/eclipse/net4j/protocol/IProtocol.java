package org.eclipse.net4j.protocol;

import org.eclipse.net4j.buffer.IBufferHandler;

/**
 * Handles the buffers a channel receives.
 */
public interface IProtocol<INFRA_STRUCTURE> extends IBufferHandler
{
  public String getType();
}

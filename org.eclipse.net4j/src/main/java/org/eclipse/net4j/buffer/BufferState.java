package org.eclipse.net4j.buffer;

/**
 * The states of an {@link IBuffer}.
 */
public enum BufferState
{
  INITIAL, PUTTING, GETTING, WRITING, RELEASED, DISPOSED
}

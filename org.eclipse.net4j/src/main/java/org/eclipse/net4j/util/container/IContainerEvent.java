package org.eclipse.net4j.util.container;

import org.eclipse.net4j.util.event.IEvent;

/**
 * Reports the {@link IContainerDelta changes} of an {@link IContainer}.
 */
public interface IContainerEvent<E> extends IEvent
{
  @Override
  public IContainer<E> getSource();

  public IContainerDelta<E>[] getDeltas();
}

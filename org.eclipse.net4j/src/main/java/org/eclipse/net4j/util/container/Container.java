/*
 * Lets a lifecycle object report one added or removed element by wrapping it in a ContainerEvent
 * and firing it to its listeners through the inherited fireEvent.
 */
package org.eclipse.net4j.util.container;

import org.eclipse.net4j.util.lifecycle.Lifecycle;

/**
 * A {@link Lifecycle} that is an {@link IContainer}.
 */
public abstract class Container<E> extends Lifecycle implements IContainer<E>
{
  protected Container()
  {
  }

  protected void fireElementAddedEvent(E element)
  {
    fireEvent(new ContainerEvent<E>(this, element, IContainerDelta.Kind.ADDED));
  }

  protected void fireElementRemovedEvent(E element)
  {
    fireEvent(new ContainerEvent<E>(this, element, IContainerDelta.Kind.REMOVED));
  }
}

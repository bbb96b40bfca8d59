/*
 * Listens for container events, ignoring any other event, and calls onAdded or onRemoved with the
 * source container for each delta; both hooks do nothing until a subclass overrides them.
 */
package org.eclipse.net4j.util.container;

import org.eclipse.net4j.util.event.IEvent;
import org.eclipse.net4j.util.event.IListener;

/**
 * Dispatches {@link IContainerEvent container events} to overridable methods.
 */
public class ContainerEventAdapter<E> implements IListener
{
  public ContainerEventAdapter()
  {
  }

  @SuppressWarnings("unchecked")
  @Override
  public void notifyEvent(IEvent event)
  {
    if (event instanceof IContainerEvent<?>)
    {
      IContainerEvent<?> containerEvent = (IContainerEvent<?>)event;
      IContainer<E> container = (IContainer<E>)containerEvent.getSource();
      // Deltas are handled in array order, and an exception from a hook skips the deltas after it.
      for (IContainerDelta<?> delta : containerEvent.getDeltas())
      {
        E element = (E)delta.getElement();
        // Any kind other than ADDED goes to onRemoved, and REMOVED is the only other value the
        // enum has.
        if (delta.getKind() == IContainerDelta.Kind.ADDED)
        {
          onAdded(container, element);
        }
        else
        {
          onRemoved(container, element);
        }
      }
    }
  }

  protected void onAdded(IContainer<E> container, E element)
  {
  }

  protected void onRemoved(IContainer<E> container, E element)
  {
  }
}

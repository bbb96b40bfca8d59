/*
 * Carries a single added or removed element and serves as both the event and its only delta, so a
 * listener walking getDeltas sees exactly one entry.
 */
package org.eclipse.net4j.util.container;

import org.eclipse.net4j.util.event.Event;

/**
 * An {@link IContainerEvent} with a single delta.
 */
public class ContainerEvent<E> extends Event implements IContainerEvent<E>, IContainerDelta<E>
{
  private static final long serialVersionUID = 1L;

  /**
   * Transient, so a serialized event keeps its kind but the element reads back as null.
   */
  private final transient E element;

  private final Kind kind;

  public ContainerEvent(IContainer<E> container, E element, Kind kind)
  {
    super(container);
    this.element = element;
    this.kind = kind;
  }

  @SuppressWarnings("unchecked")
  @Override
  public IContainer<E> getSource()
  {
    return (IContainer<E>)super.getSource();
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public IContainerDelta<E>[] getDeltas()
  {
    // Builds a new one-element array on each call.
    return new IContainerDelta[] { this };
  }

  @Override
  public E getElement()
  {
    return element;
  }

  @Override
  public Kind getKind()
  {
    return kind;
  }
}

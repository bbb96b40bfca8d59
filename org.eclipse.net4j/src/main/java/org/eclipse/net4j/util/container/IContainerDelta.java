package org.eclipse.net4j.util.container;

/**
 * One element added to or removed from an {@link IContainer}.
 */
public interface IContainerDelta<E>
{
  public E getElement();

  public Kind getKind();

  /**
   * The kinds of container changes.
   */
  public enum Kind
  {
    ADDED, REMOVED
  }
}

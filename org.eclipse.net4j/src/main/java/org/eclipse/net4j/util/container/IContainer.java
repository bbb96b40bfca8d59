package org.eclipse.net4j.util.container;

import org.eclipse.net4j.util.event.INotifier;

/**
 * Holds elements and fires {@link IContainerEvent container events} when they are added or removed.
 */
public interface IContainer<E> extends INotifier
{
}

package org.eclipse.net4j.util.event;

import java.util.EventListener;

/**
 * Receives the {@link IEvent events} of the {@link INotifier notifiers} it is added to.
 */
@FunctionalInterface
public interface IListener extends EventListener
{
  public void notifyEvent(IEvent event);
}

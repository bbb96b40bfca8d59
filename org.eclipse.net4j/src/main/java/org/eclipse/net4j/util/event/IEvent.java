package org.eclipse.net4j.util.event;

/**
 * An event that an {@link INotifier} fires to its {@link IListener listeners}.
 */
public interface IEvent
{
  public INotifier getSource();
}

package org.eclipse.net4j.util.event;

/**
 * Fires {@link IEvent events} to the {@link IListener listeners} that are added to it.
 */
public interface INotifier
{
  public void addListener(IListener listener);

  public void removeListener(IListener listener);

  public IListener[] getListeners();
}

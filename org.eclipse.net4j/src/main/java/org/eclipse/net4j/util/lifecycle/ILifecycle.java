package org.eclipse.net4j.util.lifecycle;

import org.eclipse.net4j.util.event.INotifier;

/**
 * An object that can be activated and deactivated and fires {@link ILifecycleEvent lifecycle events}.
 */
public interface ILifecycle extends INotifier
{
  public void activate() throws LifecycleException;

  public void deactivate();

  public LifecycleState getLifecycleState();

  public boolean isActive();
}

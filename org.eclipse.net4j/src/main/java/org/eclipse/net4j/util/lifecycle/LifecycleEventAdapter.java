/*
 * Passes ACTIVATED and DEACTIVATED lifecycle events, with their source, to hooks that do nothing
 * until overridden, and ignores the ABOUT_TO kinds and any event that is not a lifecycle event.
 */
package org.eclipse.net4j.util.lifecycle;

import org.eclipse.net4j.util.event.IEvent;
import org.eclipse.net4j.util.event.IListener;

/**
 * Dispatches {@link ILifecycleEvent lifecycle events} to overridable methods.
 */
public class LifecycleEventAdapter implements IListener
{
  public LifecycleEventAdapter()
  {
  }

  @Override
  public void notifyEvent(IEvent event)
  {
    if (event instanceof ILifecycleEvent)
    {
      ILifecycleEvent lifecycleEvent = (ILifecycleEvent)event;
      switch (lifecycleEvent.getKind())
      {
      case ACTIVATED:
        onActivated(lifecycleEvent.getSource());
        break;

      case DEACTIVATED:
        onDeactivated(lifecycleEvent.getSource());
        break;

      default:
        break;
      }
    }
  }

  protected void onActivated(ILifecycle lifecycle)
  {
  }

  protected void onDeactivated(ILifecycle lifecycle)
  {
  }
}

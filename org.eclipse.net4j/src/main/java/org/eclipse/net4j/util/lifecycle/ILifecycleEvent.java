package org.eclipse.net4j.util.lifecycle;

import org.eclipse.net4j.util.event.IEvent;

/**
 * An event fired by an {@link ILifecycle} when it is activated or deactivated.
 */
public interface ILifecycleEvent extends IEvent
{
  @Override
  public ILifecycle getSource();

  public Kind getKind();

  /**
   * The kinds of lifecycle events.
   */
  public enum Kind
  {
    ABOUT_TO_ACTIVATE, ACTIVATED, ABOUT_TO_DEACTIVATE, DEACTIVATED
  }
}

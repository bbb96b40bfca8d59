package org.eclipse.net4j.util.lifecycle;

import java.util.Arrays;

/**
 * Static helpers for objects that may or may not be {@link ILifecycle lifecycles}.
 */
public final class LifecycleUtil
{
  private LifecycleUtil()
  {
  }

  public static void activate(Object object) throws LifecycleException
  {
    if (object instanceof ILifecycle)
    {
      ((ILifecycle)object).activate();
    }
  }

  /**
   * Deactivates the object if it is a lifecycle; inactive objects are ignored.
   *
   * @return the failure of the deactivation, or <code>null</code>.
   */
  public static Exception deactivate(Object object)
  {
    if (object instanceof ILifecycle)
    {
      try
      {
        ((ILifecycle)object).deactivate();
      }
      catch (Exception ex)
      {
        return ex;
      }
    }

    return null;
  }

  public static boolean isActive(Object object)
  {
    return object instanceof ILifecycle && ((ILifecycle)object).isActive();
  }

  public static LifecycleState getLifecycleState(Object object)
  {
    return object instanceof ILifecycle ? ((ILifecycle)object).getLifecycleState() : LifecycleState.INACTIVE;
  }

  /**
   * Waits until the lifecycle is in one of the given states.
   *
   * @return <code>false</code> on timeout or interruption (the interrupt flag is kept).
   */
  public static boolean waitFor(Object lifecycle, long millis, LifecycleState... states)
  {
    long end = System.currentTimeMillis() + millis;
    while (!Arrays.asList(states).contains(getLifecycleState(lifecycle)))
    {
      if (System.currentTimeMillis() >= end)
      {
        return false;
      }

      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
        return false;
      }
    }

    return true;
  }

  /**
   * Thrown by {@link Lifecycle#doAfterActivate()} to make the lifecycle run {@link Lifecycle#doDeactivate()} (without
   * deactivation events) and activate again.
   */
  public static final class ReactivationTrigger extends RuntimeException
  {
    private static final long serialVersionUID = 1L;

    final transient ILifecycle lifecycle;

    private ReactivationTrigger(ILifecycle lifecycle)
    {
      super("Reactivation of " + lifecycle, null, false, false);
      this.lifecycle = lifecycle;
    }

    public static ReactivationTrigger createFor(ILifecycle lifecycle)
    {
      return new ReactivationTrigger(lifecycle);
    }
  }
}

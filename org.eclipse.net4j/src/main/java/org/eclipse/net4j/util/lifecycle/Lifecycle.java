package org.eclipse.net4j.util.lifecycle;

import org.eclipse.net4j.util.event.Event;
import org.eclipse.net4j.util.event.Notifier;

/**
 * A thread-safe {@link ILifecycle} base. The hooks run outside any lock; every activation attempt has a number, so an
 * attempt that a {@link #deactivate()} has cancelled changes nothing when its hooks return.
 */
public class Lifecycle extends Notifier implements ILifecycle
{
  private final Object lifecycleLock = new Object();

  private volatile LifecycleState lifecycleState = LifecycleState.INACTIVE;

  private long attempt;

  private boolean inDoActivate;

  private boolean completionRequested;

  public Lifecycle()
  {
  }

  @Override
  public LifecycleState getLifecycleState()
  {
    return lifecycleState;
  }

  @Override
  public boolean isActive()
  {
    return lifecycleState == LifecycleState.ACTIVE;
  }

  /**
   * Fires ABOUT_TO_ACTIVATE, calls {@link #doActivate()}, then (unless the activation is
   * {@link #isDeferredActivation() deferred}) {@link #doAfterActivate()} and fires ACTIVATED. Does nothing unless
   * INACTIVE, so it returns at once while another thread is activating.
   */
  @Override
  public void activate() throws LifecycleException
  {
    long current;
    synchronized (lifecycleLock)
    {
      if (lifecycleState != LifecycleState.INACTIVE)
      {
        return;
      }

      current = begin();
    }

    activate(current);
  }

  /**
   * Fires ABOUT_TO_DEACTIVATE, calls {@link #doBeforeDeactivate()} and {@link #doDeactivate()}, becomes INACTIVE and
   * fires DEACTIVATED. Does nothing if INACTIVE or already deactivating; cancels a pending activation.
   */
  @Override
  public void deactivate()
  {
    synchronized (lifecycleLock)
    {
      if (lifecycleState == LifecycleState.INACTIVE || lifecycleState == LifecycleState.DEACTIVATING)
      {
        return;
      }

      ++attempt;
      lifecycleState = LifecycleState.DEACTIVATING;
    }

    Exception failure = deactivation();
    if (failure != null)
    {
      throw wrap(failure);
    }
  }

  /**
   * Completes (<code>true</code>) or cancels (<code>false</code>) a pending activation. A completion requested while
   * {@link #doActivate()} still runs is applied when it returns.
   */
  protected void deferredActivate(boolean successful)
  {
    if (!successful)
    {
      deactivate();
      return;
    }

    long current;
    synchronized (lifecycleLock)
    {
      if (lifecycleState != LifecycleState.ACTIVATING || completionRequested)
      {
        return;
      }

      completionRequested = true;
      if (inDoActivate)
      {
        return;
      }

      current = attempt;
    }

    complete(current);
  }

  /**
   * If <code>true</code>, {@link #activate()} leaves the lifecycle ACTIVATING until {@link #deferredActivate(boolean)}
   * is called.
   */
  protected boolean isDeferredActivation()
  {
    return false;
  }

  protected void doActivate() throws Exception
  {
  }

  protected void doAfterActivate() throws Exception
  {
  }

  protected void doBeforeDeactivate() throws Exception
  {
  }

  protected void doDeactivate() throws Exception
  {
  }

  private long begin()
  {
    lifecycleState = LifecycleState.ACTIVATING;
    inDoActivate = true;
    completionRequested = false;
    return ++attempt;
  }

  private void activate(long current)
  {
    try
    {
      fireEvent(new LifecycleEvent(this, ILifecycleEvent.Kind.ABOUT_TO_ACTIVATE));
      doActivate();
    }
    catch (Exception ex)
    {
      throw rollback(current, ex);
    }

    boolean deferred = isDeferredActivation();
    synchronized (lifecycleLock)
    {
      if (current != attempt)
      {
        return;
      }

      inDoActivate = false;
      if (deferred && !completionRequested)
      {
        return;
      }
    }

    complete(current);
  }

  private void complete(long current)
  {
    try
    {
      doAfterActivate();
    }
    catch (LifecycleUtil.ReactivationTrigger trigger)
    {
      if (trigger.lifecycle != this)
      {
        throw rollback(current, trigger);
      }

      synchronized (lifecycleLock)
      {
        if (current != attempt)
        {
          return;
        }

        current = begin();
      }

      try
      {
        doDeactivate();
      }
      catch (Exception ex)
      {
        throw rollback(current, ex);
      }

      activate(current);
      return;
    }
    catch (Exception ex)
    {
      throw rollback(current, ex);
    }

    synchronized (lifecycleLock)
    {
      if (current != attempt)
      {
        return;
      }

      lifecycleState = LifecycleState.ACTIVE;
    }

    fireEvent(new LifecycleEvent(this, ILifecycleEvent.Kind.ACTIVATED));
  }

  /**
   * Deactivates after a failed activation attempt unless that attempt was cancelled; a failure of the cleanup is
   * suppressed on the original one.
   */
  private LifecycleException rollback(long current, Exception ex)
  {
    boolean owner;
    synchronized (lifecycleLock)
    {
      owner = current == attempt;
      if (owner)
      {
        ++attempt;
        lifecycleState = LifecycleState.DEACTIVATING;
      }
    }

    if (owner)
    {
      Exception cleanup = deactivation();
      if (cleanup != null && cleanup != ex)
      {
        ex.addSuppressed(cleanup);
      }
    }

    return wrap(ex);
  }

  private Exception deactivation()
  {
    Exception failure = null;
    try
    {
      fireEvent(new LifecycleEvent(this, ILifecycleEvent.Kind.ABOUT_TO_DEACTIVATE));
      doBeforeDeactivate();
    }
    catch (Exception ex)
    {
      failure = ex;
    }

    try
    {
      doDeactivate();
    }
    catch (Exception ex)
    {
      failure = add(failure, ex);
    }

    lifecycleState = LifecycleState.INACTIVE;

    try
    {
      fireEvent(new LifecycleEvent(this, ILifecycleEvent.Kind.DEACTIVATED));
    }
    catch (Exception ex)
    {
      failure = add(failure, ex);
    }

    return failure;
  }

  private static Exception add(Exception failure, Exception ex)
  {
    if (failure == null)
    {
      return ex;
    }

    failure.addSuppressed(ex);
    return failure;
  }

  private static LifecycleException wrap(Exception ex)
  {
    return ex instanceof LifecycleException ? (LifecycleException)ex : new LifecycleException(ex);
  }

  /**
   * The event fired by a {@link Lifecycle}.
   */
  private static final class LifecycleEvent extends Event implements ILifecycleEvent
  {
    private static final long serialVersionUID = 1L;

    private final Kind kind;

    public LifecycleEvent(Lifecycle source, Kind kind)
    {
      super(source);
      this.kind = kind;
    }

    @Override
    public ILifecycle getSource()
    {
      return (ILifecycle)super.getSource();
    }

    @Override
    public Kind getKind()
    {
      return kind;
    }
  }
}

package org.eclipse.net4j.util.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps {@link IListener listeners} and fires {@link IEvent events} to them.
 */
public class Notifier implements INotifier
{
  private static final IListener[] NO_LISTENERS = {};

  private final transient CopyOnWriteArrayList<IListener> listeners = new CopyOnWriteArrayList<>();

  public Notifier()
  {
  }

  @Override
  public void addListener(IListener listener)
  {
    listeners.add(listener);
  }

  /**
   * Adds the listener unless it is already added.
   *
   * @return <code>true</code> if the listener was added.
   */
  public boolean addUniqueListener(IListener listener)
  {
    return listeners.addIfAbsent(listener);
  }

  @Override
  public void removeListener(IListener listener)
  {
    listeners.remove(listener);
  }

  @Override
  public IListener[] getListeners()
  {
    return listeners.toArray(NO_LISTENERS);
  }

  /**
   * Fires the event to every listener. A listener's exception does not keep the others from being notified; the first
   * one is rethrown afterwards, the others are suppressed on it. A {@link Cancelation} is rethrown as its cause.
   */
  public void fireEvent(IEvent event)
  {
    RuntimeException failure = null;
    for (IListener listener : listeners)
    {
      try
      {
        listener.notifyEvent(event);
      }
      catch (RuntimeException ex)
      {
        if (failure == null)
        {
          failure = ex;
        }
        else
        {
          failure.addSuppressed(ex);
        }
      }
    }

    if (failure instanceof Cancelation)
    {
      Throwable cause = failure.getCause();
      if (cause instanceof RuntimeException)
      {
        throw (RuntimeException)cause;
      }

      if (cause instanceof Error)
      {
        throw (Error)cause;
      }
    }

    if (failure != null)
    {
      throw failure;
    }
  }

  /**
   * Thrown by a listener to cancel the operation that fired the event; the operation's caller sees the cause.
   */
  public static class Cancelation extends RuntimeException
  {
    private static final long serialVersionUID = 1L;

    public Cancelation(Throwable cause)
    {
      super(cause);
    }
  }
}

package org.eclipse.net4j.util.event;

import java.util.EventObject;

/**
 * A plain {@link IEvent} of a {@link INotifier source}.
 */
public class Event extends EventObject implements IEvent
{
  private static final long serialVersionUID = 1L;

  public Event(INotifier source)
  {
    super(source);
  }

  @Override
  public INotifier getSource()
  {
    return (INotifier)super.getSource();
  }
}

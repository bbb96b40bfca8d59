package org.eclipse.net4j.connector;

import org.eclipse.net4j.util.event.IEvent;

/**
 * Fired by a {@link IConnector connector} when its {@link ConnectorState state} changes.
 */
public interface IConnectorStateEvent extends IEvent
{
  public ConnectorState getNewState();
}

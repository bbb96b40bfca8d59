package org.eclipse.net4j.internal.ws;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.event.IEvent;
import org.eclipse.net4j.util.event.IListener;
import org.eclipse.net4j.util.lifecycle.ILifecycleEvent;
import org.eclipse.net4j.util.lifecycle.LifecycleState;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.INegotiator;
import org.eclipse.net4j.ws.IWSAcceptor;
import org.eclipse.spi.net4j.Acceptor;
import org.eclipse.spi.net4j.InternalConnector;
import org.eclipse.spi.net4j.MessageConnector.IMessageConnection;
import org.eclipse.spi.net4j.TransportConfig;

/**
 * Accepts WebSocket connections under a name that is unique in the {@link WSAcceptorManager}. Each accepted connection
 * gets a {@link WSServerConnector}, registered while it activates and removed when it deactivates. Container events are
 * published outside the acceptor's monitor, one at a time and in the order of the changes.
 */
public class WSAcceptor extends Acceptor implements IWSAcceptor
{
  private final String type;

  private final TransportConfig config = new TransportConfig();

  /**
   * Guarded by this acceptor's monitor.
   */
  private final Map<IConnector, Registration> registrations = new LinkedHashMap<>();

  /**
   * The container events to publish, queued in the order of the changes. Guarded by this acceptor's monitor.
   */
  private final Queue<Publication> publications = new ArrayDeque<>();

  private boolean publishing;

  private String name;

  public WSAcceptor(String type)
  {
    this.type = type;
  }

  @Override
  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  @Override
  public String getType()
  {
    return type;
  }

  public TransportConfig getConfig()
  {
    return config;
  }

  public void setNegotiator(INegotiator negotiator)
  {
    config.setNegotiator(negotiator);
  }

  public synchronized IConnector[] getAcceptedConnectors()
  {
    return registrations.keySet().toArray(new IConnector[registrations.size()]);
  }

  /**
   * Activates a {@link WSServerConnector} for the connection and registers it without waiting for the connection to
   * become ready.
   *
   * @throws IllegalStateException if the connection cannot be accepted; it is then aborted.
   */
  @Override
  public void accept(IMessageConnection connection)
  {
    WSServerConnector connector = new WSServerConnector(this, connection);
    prepareConnector(connector);
    try
    {
      connector.activate();
      addConnector(connector);
      synchronized (this)
      {
        if (registrations.containsKey(connector) && getLifecycleState() == LifecycleState.ACTIVE)
        {
          return;
        }
      }

      throw new IllegalStateException("Connector removed or acceptor deactivated during the registration: " + connector);
    }
    catch (RuntimeException ex)
    {
      removeConnector(connector);
      connector.getConnection().abort();
      LifecycleUtil.deactivate(connector);
      throw ex instanceof IllegalStateException ? (IllegalStateException)ex : new IllegalStateException(ex);
    }
  }

  public void prepareConnector(InternalConnector connector)
  {
    TransportConfig connectorConfig = connector.getConfig();
    connectorConfig.setBufferProvider(config.getBufferProvider());
    connectorConfig.setReceiveExecutor(config.getReceiveExecutor());
    connectorConfig.setNegotiator(config.getNegotiator());
    connectorConfig.setProtocolProvider(config.getProtocolProvider());
  }

  /**
   * Registers an active or activating connector and publishes its addition.
   *
   * @throws IllegalStateException if this acceptor is not active or the connector is not viable.
   */
  public void addConnector(InternalConnector connector)
  {
    Registration registration = new Registration(connector);
    synchronized (this)
    {
      if (getLifecycleState() != LifecycleState.ACTIVE)
      {
        throw new IllegalStateException("Acceptor not active: " + name);
      }

      if (registrations.containsKey(connector))
      {
        return;
      }

      // Added first, so that a deactivation after the check below is not missed.
      connector.addListener(registration);
      LifecycleState state = LifecycleUtil.getLifecycleState(connector);
      if (state != LifecycleState.ACTIVE && state != LifecycleState.ACTIVATING)
      {
        connector.removeListener(registration);
        throw new IllegalStateException("Connector not active: " + connector);
      }

      registrations.put(connector, registration);
      publications.add(new Publication(connector, true));
    }

    try
    {
      publish();
    }
    catch (RuntimeException ex)
    {
      remove(connector, registration);
      throw ex;
    }
  }

  public void removeConnector(IConnector connector)
  {
    remove(connector, null);
  }

  @Override
  public void fireElementAddedEvent(IConnector connector)
  {
    super.fireElementAddedEvent(connector);
  }

  /**
   * Deactivates the connectors gracefully, then this acceptor.
   */
  public void close()
  {
    for (IConnector connector : getAcceptedConnectors())
    {
      LifecycleUtil.deactivate(connector);
    }

    deactivate();
  }

  @Override
  protected void doActivate() throws Exception
  {
    super.doActivate();
    if (!WSAcceptorManager.INSTANCE.registerAcceptor(this))
    {
      throw new IllegalStateException("Acceptor name already registered: " + name);
    }
  }

  /**
   * Removes every connector, aborts its connection and deactivates it; an acceptance in progress fails on its own.
   */
  @Override
  protected void doDeactivate() throws Exception
  {
    WSAcceptorManager.INSTANCE.deregisterAcceptor(this);
    for (IConnector connector : getAcceptedConnectors())
    {
      removeConnector(connector);
      ((WSServerConnector)connector).getConnection().abort();
      LifecycleUtil.deactivate(connector);
    }

    super.doDeactivate();
  }

  /**
   * Removes the connector's registration, if it is the expected one (any if <code>null</code>).
   */
  private void remove(IConnector connector, Registration expected)
  {
    synchronized (this)
    {
      Registration registration = registrations.get(connector);
      if (registration == null || expected != null && registration != expected)
      {
        return;
      }

      registrations.remove(connector);
      connector.removeListener(registration);
      publications.add(new Publication(connector, false));
    }

    publish();
  }

  /**
   * Publishes the queued additions and removals in their order, unless another call is publishing them (possibly a
   * listener's caller on this thread).
   *
   * @throws RuntimeException the first failure of a listener.
   */
  private void publish()
  {
    synchronized (this)
    {
      if (publishing)
      {
        return;
      }

      publishing = true;
    }

    RuntimeException failure = null;
    for (;;)
    {
      Publication publication;
      synchronized (this)
      {
        publication = publications.poll();
        if (publication == null)
        {
          publishing = false;
          break;
        }
      }

      try
      {
        if (publication.added())
        {
          fireElementAddedEvent(publication.connector());
        }
        else
        {
          fireElementRemovedEvent(publication.connector());
        }
      }
      catch (RuntimeException ex)
      {
        if (failure == null)
        {
          failure = ex;
        }
      }
    }

    if (failure != null)
    {
      throw failure;
    }
  }

  /**
   * A queued container event.
   */
  private record Publication(IConnector connector, boolean added)
  {
  }

  /**
   * One registration of a connector; removes it when the connector deactivates.
   */
  private final class Registration implements IListener
  {
    private final IConnector connector;

    public Registration(IConnector connector)
    {
      this.connector = connector;
    }

    @Override
    public void notifyEvent(IEvent event)
    {
      if (event instanceof ILifecycleEvent && ((ILifecycleEvent)event).getKind() == ILifecycleEvent.Kind.DEACTIVATED)
      {
        remove(connector, this);
      }
    }
  }
}

package org.eclipse.net4j.internal.ws;

import java.util.LinkedHashMap;
import java.util.Map;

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
 * published outside the acceptor's monitor; a removal that another thread makes while the addition is still being
 * published is published after it.
 */
public class WSAcceptor extends Acceptor implements IWSAcceptor
{
  private final String type;

  private final TransportConfig config = new TransportConfig();

  /**
   * Guarded by this acceptor's monitor.
   */
  private final Map<IConnector, Registration> registrations = new LinkedHashMap<>();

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
        if (registrations.containsKey(connector))
        {
          return;
        }
      }

      throw new IllegalStateException("Connector removed during its registration: " + connector);
    }
    catch (RuntimeException ex)
    {
      connector.getConnection().abort();
      LifecycleUtil.deactivate(connector);
      throw ex instanceof IllegalStateException ise ? ise : new IllegalStateException(ex);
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
      registration.publisher = Thread.currentThread();
    }

    RuntimeException failure = null;
    try
    {
      fireElementAddedEvent(connector);
    }
    catch (RuntimeException ex)
    {
      failure = ex;
    }

    boolean removed;
    synchronized (this)
    {
      registration.publisher = null;
      removed = registration.removalDeferred;
    }

    if (removed)
    {
      fireElementRemovedEvent(connector);
    }

    if (failure != null)
    {
      remove(connector, registration);
      throw failure;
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
    boolean publish;
    synchronized (this)
    {
      Registration registration = registrations.get(connector);
      if (registration == null || expected != null && registration != expected)
      {
        return;
      }

      registrations.remove(connector);
      connector.removeListener(registration);
      publish = registration.publisher == null || registration.publisher == Thread.currentThread();
      registration.removalDeferred = !publish;
    }

    if (publish)
    {
      fireElementRemovedEvent(connector);
    }
  }

  /**
   * One registration of a connector; removes it when the connector deactivates.
   */
  private final class Registration implements IListener
  {
    private final IConnector connector;

    /**
     * The thread that publishes the addition, while it does.
     */
    private Thread publisher;

    private boolean removalDeferred;

    public Registration(IConnector connector)
    {
      this.connector = connector;
    }

    @Override
    public void notifyEvent(IEvent event)
    {
      if (event instanceof ILifecycleEvent lifecycleEvent
          && lifecycleEvent.getKind() == ILifecycleEvent.Kind.DEACTIVATED)
      {
        remove(connector, this);
      }
    }
  }
}

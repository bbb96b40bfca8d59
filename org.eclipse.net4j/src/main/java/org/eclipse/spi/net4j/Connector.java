package org.eclipse.spi.net4j;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferHandler;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.connector.IConnectorStateEvent;
import org.eclipse.net4j.connector.IServerConnector;
import org.eclipse.net4j.protocol.IProtocol;
import org.eclipse.net4j.util.container.Container;
import org.eclipse.net4j.util.event.Event;
import org.eclipse.net4j.util.security.INegotiator;

/**
 * The base of connectors: configuration, {@link ConnectorState state} and the channels by ID. Its activation is
 * deferred until the state becomes {@link ConnectorState#CONNECTED CONNECTED}.
 */
public abstract class Connector extends Container<IChannel> implements InternalConnector
{
  /**
   * Guards state changes; notified on each of them.
   */
  final Object stateLock = new Object();

  private final TransportConfig config = new TransportConfig();

  private final Map<Short, Channel> channels = new ConcurrentHashMap<>();

  private volatile ConnectorState state = ConnectorState.DISCONNECTED;

  protected Connector()
  {
  }

  @Override
  public TransportConfig getConfig()
  {
    return config;
  }

  public INegotiator getNegotiator()
  {
    return config.getNegotiator();
  }

  public void setNegotiator(INegotiator negotiator)
  {
    config.setNegotiator(negotiator);
  }

  public IBuffer provideBuffer()
  {
    return config.getBufferProvider().provideBuffer();
  }

  @Override
  public Location getLocation()
  {
    return this instanceof IServerConnector ? Location.SERVER : Location.CLIENT;
  }

  @Override
  public ConnectorState getState()
  {
    return state;
  }

  public boolean isConnected()
  {
    return state == ConnectorState.CONNECTED;
  }

  /**
   * Changes the state and fires a {@link IConnectorStateEvent}; {@link ConnectorState#CONNECTED CONNECTED} completes
   * the activation.
   */
  public void setState(ConnectorState newState)
  {
    synchronized (stateLock)
    {
      if (state == newState)
      {
        return;
      }

      state = newState;
      stateLock.notifyAll();
    }

    fireEvent(new ConnectorStateEvent(newState));
    if (newState == ConnectorState.CONNECTED)
    {
      deferredActivate(true);
    }
  }

  @Override
  public void close()
  {
    deactivate();
  }

  public InternalChannel getChannel(short channelID)
  {
    return channels.get(channelID);
  }

  /**
   * Removes the channel from this connector and closes the connection's side of it.
   */
  public abstract void closeChannel(InternalChannel channel);

  /**
   * Returns the protocol of the given type for a channel the peer opens, or <code>null</code> if there is none.
   */
  @SuppressWarnings("unchecked")
  protected <INFRA_STRUCTURE> IProtocol<INFRA_STRUCTURE> createProtocol(String type, INFRA_STRUCTURE infraStructure)
  {
    Function<String, IProtocol<?>> provider = config.getProtocolProvider();
    return provider == null ? null : (IProtocol<INFRA_STRUCTURE>)provider.apply(type);
  }

  /**
   * Called when the channel has queued a buffer for sending.
   */
  protected abstract void multiplexChannel(InternalChannel channel);

  Channel createChannel(short channelID, IBufferHandler receiveHandler)
  {
    Channel channel = new Channel();
    channel.setID(channelID);
    channel.setReceiveHandler(receiveHandler);
    channel.open(this);
    if (receiveHandler instanceof Protocol<?>)
    {
      ((Protocol<?>)receiveHandler).setChannel(channel);
    }

    return channel;
  }

  void addChannel(Channel channel)
  {
    if (channels.putIfAbsent(channel.getID(), channel) != null)
    {
      throw new IllegalStateException("Channel ID " + channel.getID() + " is already in use");
    }

    fireElementAddedEvent(channel);
  }

  /**
   * Removes and deactivates the channel if it is this connector's channel under its ID.
   */
  boolean removeChannel(InternalChannel channel)
  {
    Channel removed = channels.get(channel.getID());
    if (removed != channel || !channels.remove(channel.getID(), removed))
    {
      return false;
    }

    removed.deactivate();
    fireElementRemovedEvent(removed);
    return true;
  }

  @Override
  protected boolean isDeferredActivation()
  {
    return true;
  }

  @Override
  protected void doActivate() throws Exception
  {
    super.doActivate();
    setState(ConnectorState.CONNECTING);
  }

  @Override
  protected void doDeactivate() throws Exception
  {
    channels.values().forEach(Channel::deactivate);
    channels.clear();
    setState(ConnectorState.DISCONNECTED);
    super.doDeactivate();
  }

  /**
   * The {@link IConnectorStateEvent} of this connector.
   */
  private final class ConnectorStateEvent extends Event implements IConnectorStateEvent
  {
    private static final long serialVersionUID = 1L;

    private final transient ConnectorState newState;

    public ConnectorStateEvent(ConnectorState newState)
    {
      super(Connector.this);
      this.newState = newState;
    }

    @Override
    public ConnectorState getNewState()
    {
      return newState;
    }
  }
}

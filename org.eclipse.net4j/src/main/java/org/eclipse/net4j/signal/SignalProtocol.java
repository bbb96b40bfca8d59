package org.eclipse.net4j.signal;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.event.IListener;
import org.eclipse.net4j.util.lifecycle.ILifecycleEvent;
import org.eclipse.spi.net4j.Channel;
import org.eclipse.spi.net4j.Connector;
import org.eclipse.spi.net4j.Protocol;

/**
 * A protocol that runs {@link Signal signals} over its channel. A buffer of a signal starts with an int correlation:
 * positive from the requester, negative from the responder, the low bit set on the first buffer of a signal; the first
 * buffer of a request then carries the short signal ID. The protocol deactivates with its connector.
 */
public class SignalProtocol<INFRA_STRUCTURE> extends Protocol<INFRA_STRUCTURE>
{
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "Net4j signal");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * The running signals: requests under their correlation, indications under its negation. Guarded by itself.
   */
  private final Map<Integer, Signal> signals = new HashMap<>();

  private final IListener connectorListener = event -> {
    if (event instanceof ILifecycleEvent && ((ILifecycleEvent)event).getKind() == ILifecycleEvent.Kind.DEACTIVATED)
    {
      deactivate();
    }
  };

  private volatile ExecutorService executorService;

  private volatile Connector connector;

  private boolean deactivated;

  private int lastCorrelation;

  public SignalProtocol(String type)
  {
    super(type);
  }

  /**
   * Sets the executor that runs the indications.
   */
  public void setExecutorService(ExecutorService executorService)
  {
    this.executorService = executorService;
  }

  /**
   * Opens a channel for this protocol on the connector.
   */
  public SignalProtocol<INFRA_STRUCTURE> open(IConnector connector)
  {
    try
    {
      connector.openChannel(this);
    }
    catch (RuntimeException ex)
    {
      deactivate();
      throw ex;
    }

    return this;
  }

  /**
   * Deactivates this protocol and closes its channel.
   */
  public void close()
  {
    deactivate();
  }

  /**
   * Activates this protocol on the channel's connector.
   */
  @Override
  public void setChannel(IChannel channel)
  {
    super.setChannel(channel);
    connector = ((Channel)channel).getConnector();
    activate();
  }

  @Override
  public void handleBuffer(IBuffer buffer)
  {
    ByteBuffer byteBuffer = buffer.getByteBuffer();
    int correlation = byteBuffer.getInt();
    int key = -(correlation & ~1);

    Signal signal;
    synchronized (signals)
    {
      signal = signals.get(key);
      if (signal == null && correlation > 0 && (correlation & 1) != 0 && !deactivated)
      {
        IndicationWithResponse indication = createIndication(byteBuffer.getShort());
        if (indication != null)
        {
          indication.setCorrelation(-key);
          signals.put(key, indication);
          ExecutorService executor = executorService;
          (executor == null ? EXECUTOR : executor).execute(indication::run);
          signal = indication;
        }
      }
    }

    if (signal == null || !signal.receive(buffer))
    {
      buffer.release();
    }
  }

  /**
   * Returns the indication that handles a request with the given signal ID, or <code>null</code> if there is none.
   */
  protected IndicationWithResponse createIndication(short signalID)
  {
    return null;
  }

  @Override
  protected void doActivate() throws Exception
  {
    super.doActivate();
    connector.addListener(connectorListener);
  }

  @Override
  protected void doDeactivate() throws Exception
  {
    Signal[] running;
    synchronized (signals)
    {
      deactivated = true;
      running = signals.values().toArray(new Signal[signals.size()]);
    }

    for (Signal signal : running)
    {
      signal.deactivate();
    }

    Connector connector = this.connector;
    if (connector != null)
    {
      connector.removeListener(connectorListener);
      getChannel().close();
    }

    super.doDeactivate();
  }

  IBuffer provideBuffer()
  {
    return connector.provideBuffer();
  }

  /**
   * Registers a request under a new correlation.
   *
   * @throws SignalProtocolDeactivatedException if this protocol is deactivated.
   */
  int register(Signal signal)
  {
    synchronized (signals)
    {
      if (deactivated || !isActive())
      {
        throw new SignalProtocolDeactivatedException();
      }

      lastCorrelation += 2;
      signals.put(lastCorrelation, signal);
      return lastCorrelation;
    }
  }

  void deregister(int key, Signal signal)
  {
    synchronized (signals)
    {
      signals.remove(key, signal);
    }
  }
}

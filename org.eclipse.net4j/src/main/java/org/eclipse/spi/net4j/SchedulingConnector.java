package org.eclipse.spi.net4j;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.internal.net4j.RoundRobinScheduler;
import org.eclipse.internal.net4j.buffer.BufferUtil;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.channel.ChannelException;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.connector.IncompatibleControlProtocolException;
import org.eclipse.net4j.protocol.IProtocol;
import org.eclipse.net4j.protocol.IProtocol2;
import org.eclipse.net4j.util.concurrent.TimeoutRuntimeException;
import org.eclipse.net4j.util.security.INegotiationContext;
import org.eclipse.net4j.util.security.INegotiator;
import org.eclipse.net4j.util.security.NegotiationContext;

/**
 * A connector that schedules its channels round robin for a transport that it {@link #onSendingRequired() notifies}
 * and that speaks the control protocol on channel 0: HELLO, negotiation, channel registration and deregistration.
 * <p>
 * A control frame's payload starts with an opcode: HELLO (0, magic, version), NEGOTIATION (1, data), REGISTRATION (2,
 * channel ID, protocol version, protocol type), REGISTRATION_ACK (3, channel ID, error or empty), DEREGISTRATION (4,
 * channel ID). The handshake is complete when the local HELLO has been sent and a valid remote one received.
 */
public abstract class SchedulingConnector extends Connector
{
  private static final short CONTROL_CHANNEL_ID = 0;

  private static final byte HELLO = 0;

  private static final byte NEGOTIATION = 1;

  private static final byte REGISTRATION = 2;

  private static final byte REGISTRATION_ACK = 3;

  private static final byte DEREGISTRATION = 4;

  private static final int MAGIC = 0x45494B45;

  private static final int VERSION = 1;

  private static final String MALFORMED_HELLO = "Malformed Net4j control protocol HELLO";

  private static final String INCOMPATIBLE = "Incompatible Net4j control protocol: ";

  /**
   * Held while offering a channel; deactivation waits for it.
   */
  private final Object schedulingLock = new Object();

  /**
   * Held while notifying; a notification is only sent if the revision has not changed since its offer.
   */
  private final Object schedulingNotificationLock = new Object();

  private volatile long schedulingNotificationRevision;

  private boolean accepting;

  private RoundRobinScheduler scheduler = new RoundRobinScheduler();

  private final Map<Short, CompletableFuture<String>> registrations = new ConcurrentHashMap<>();

  private volatile Channel controlChannel;

  private volatile long openChannelTimeout = 10000;

  private volatile INegotiationContext negotiationContext;

  /**
   * Changes on each activation and deactivation. The handshake fields below are guarded by the state lock.
   */
  private volatile long handshakeGeneration;

  private boolean helloSent;

  private boolean helloReceived;

  private boolean handshakeCompleted;

  private ConnectorException handshakeFailure;

  protected SchedulingConnector()
  {
  }

  public RoundRobinScheduler getScheduler()
  {
    return scheduler;
  }

  public void setScheduler(RoundRobinScheduler scheduler)
  {
    this.scheduler = scheduler;
  }

  /**
   * Returns channel 0, or <code>null</code> while inactive.
   */
  public IChannel getControlChannel()
  {
    return controlChannel;
  }

  /**
   * Waits until the handshake (and negotiation) is complete.
   *
   * @throws ConnectorException if the handshake fails, the connector is disconnected or the time is up; the cause is
   *           the handshake failure, or else an {@link IncompatibleControlProtocolException} if no HELLO was received.
   */
  @Override
  public void waitForConnection(long timeout) throws ConnectorException
  {
    long deadline = System.currentTimeMillis() + timeout;
    synchronized (stateLock)
    {
      for (;;)
      {
        if (handshakeFailure != null)
        {
          throw new ConnectorException("Connection failed", handshakeFailure);
        }

        ConnectorState state = getState();
        if (state == ConnectorState.CONNECTED)
        {
          return;
        }

        long wait = deadline - System.currentTimeMillis();
        if (wait <= 0 || state == ConnectorState.DISCONNECTED)
        {
          throw new ConnectorException("Not connected within " + timeout + " ms: " + state, helloReceived ? null
              : new IncompatibleControlProtocolException(INCOMPATIBLE + "no HELLO received, remote version is unknown"));
        }

        try
        {
          stateLock.wait(wait);
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new ConnectorException("Interrupted", ex);
        }
      }
    }
  }

  /**
   * Fails the handshake of the given generation unless it has completed or failed already.
   */
  public void failControlHandshake(long generation, ConnectorException cause)
  {
    synchronized (stateLock)
    {
      if (generation == handshakeGeneration && !handshakeCompleted && handshakeFailure == null)
      {
        handshakeFailure = cause;
        stateLock.notifyAll();
      }
    }
  }

  @Override
  public void setOpenChannelTimeout(long timeout)
  {
    openChannelTimeout = timeout;
  }

  /**
   * Adds a channel under the lowest free positive ID and registers it with the peer; removes it again if that fails.
   */
  @Override
  public IChannel openChannel(IProtocol<?> protocol) throws ChannelException
  {
    waitForConnection(openChannelTimeout);
    Channel channel = null;
    for (short id = 1; channel == null; ++id)
    {
      if (getChannel(id) == null)
      {
        try
        {
          Channel added = createChannel(id, protocol);
          addChannel(added);
          channel = added;
        }
        catch (IllegalStateException ex)
        {
          // Taken concurrently
        }
      }
    }

    try
    {
      registerChannelWithPeer(channel.getID(), openChannelTimeout, protocol);
    }
    catch (RuntimeException ex)
    {
      removeChannel(channel);
      throw ex;
    }

    return channel;
  }

  @Override
  public void closeChannel(InternalChannel channel)
  {
    if (removeChannel(channel))
    {
      deregisterChannelFromPeer(channel);
    }

    unschedule(channel);
  }

  /**
   * Asks the transport to {@link #selectScheduledChannel() select} channels and send their buffers until none is left,
   * {@link #completeScheduledChannel(InternalChannel, boolean) completing} each turn.
   */
  protected abstract void onSendingRequired();

  /**
   * Returns a context whose buffers are NEGOTIATION frames on the control channel.
   */
  protected INegotiationContext createNegotiationContext()
  {
    return new NegotiationContext()
    {
      private IBuffer buffer;

      @Override
      public ByteBuffer getBuffer()
      {
        buffer = provideBuffer();
        return buffer.startPutting(CONTROL_CHANNEL_ID).put(NEGOTIATION);
      }

      @Override
      public void transmitBuffer(ByteBuffer byteBuffer)
      {
        controlChannel.sendBuffer(buffer);
      }

      @Override
      public void setFinished(boolean success)
      {
        if (success)
        {
          SchedulingConnector.this.setState(ConnectorState.CONNECTED);
          return;
        }

        synchronized (stateLock)
        {
          if (handshakeFailure == null)
          {
            handshakeFailure = new ConnectorException("Negotiation failed");
            stateLock.notifyAll();
          }
        }
      }
    };
  }

  protected InternalChannel selectScheduledChannel()
  {
    return scheduler.select();
  }

  /**
   * @return <code>true</code> if work remains; the transport has then been notified again.
   */
  protected boolean completeScheduledChannel(InternalChannel channel, boolean fullyWritten)
  {
    long revision = schedulingNotificationRevision;
    if (!scheduler.complete(channel, fullyWritten))
    {
      return false;
    }

    notifySendingRequired(revision);
    return true;
  }

  @Override
  protected void multiplexChannel(InternalChannel channel)
  {
    long revision;
    synchronized (schedulingLock)
    {
      revision = schedulingNotificationRevision;
      if (!accepting || !scheduler.offer(channel))
      {
        return;
      }
    }

    notifySendingRequired(revision);
  }

  /**
   * Queues the local HELLO once the transport is up.
   */
  protected void leaveConnecting()
  {
    IBuffer buffer = provideBuffer();
    buffer.startPutting(CONTROL_CHANNEL_ID).put(HELLO).putInt(MAGIC).putInt(VERSION);
    controlChannel.sendBuffer(buffer);
  }

  /**
   * Tells whether the buffer is a HELLO of the control channel, also while it is being written.
   */
  protected boolean isControlHelloBuffer(InternalChannel channel, IBuffer buffer)
  {
    return channel == controlChannel && buffer.getByteBuffer().get(4) == HELLO;
  }

  /**
   * Called by the transport when it has written a buffer of the control channel.
   */
  protected void controlBufferSent(InternalChannel channel, IBuffer buffer)
  {
    if (isControlHelloBuffer(channel, buffer))
    {
      long generation;
      synchronized (stateLock)
      {
        helloSent = true;
        if (!helloReceived)
        {
          return;
        }

        generation = handshakeGeneration;
      }

      controlHandshakeCompleted(generation);
    }
  }

  protected long controlHandshakeGeneration()
  {
    return handshakeGeneration;
  }

  /**
   * Starts the negotiation, if there is a negotiator, or else connects; does nothing if the generation is stale or the
   * handshake has completed or failed.
   */
  protected void controlHandshakeCompleted(long generation)
  {
    if (!isPendingHandshake(generation))
    {
      return;
    }

    INegotiator negotiator = getNegotiator();
    synchronized (stateLock)
    {
      if (!isPendingHandshake(generation))
      {
        return;
      }

      handshakeCompleted = true;
    }

    if (negotiator == null)
    {
      setState(ConnectorState.CONNECTED);
      return;
    }

    setState(ConnectorState.NEGOTIATING);
    INegotiationContext context = createNegotiationContext();
    negotiationContext = context;
    negotiator.negotiate(context);
  }

  /**
   * Sends a REGISTRATION for the channel and waits for its acknowledgement.
   *
   * @throws TimeoutRuntimeException if no acknowledgement arrives in time.
   * @throws ChannelException if the peer rejects the channel or this connector is deactivated.
   */
  protected void registerChannelWithPeer(short channelID, long timeout, IProtocol<?> protocol) throws ChannelException
  {
    if (channelID == CONTROL_CHANNEL_ID || channelID == Short.MIN_VALUE)
    {
      throw new IllegalArgumentException("Invalid channel ID: " + channelID);
    }

    CompletableFuture<String> acknowledgement = new CompletableFuture<>();
    registrations.put(channelID, acknowledgement);

    try
    {
      IBuffer buffer = provideBuffer();
      try
      {
        ByteBuffer byteBuffer = buffer.startPutting(CONTROL_CHANNEL_ID);
        byteBuffer.put(REGISTRATION).putShort(channelID).putInt(getVersion(protocol));
        BufferUtil.putString(byteBuffer, protocol.getType(), false);
      }
      catch (RuntimeException ex)
      {
        buffer.release();
        throw ex;
      }

      controlChannel.sendBuffer(buffer);
      String error = acknowledgement.get(timeout, TimeUnit.MILLISECONDS);
      if (!error.isEmpty())
      {
        throw new ChannelException("Peer rejected channel " + channelID + ": " + error);
      }
    }
    catch (TimeoutException ex)
    {
      throw new TimeoutRuntimeException("No acknowledgement for channel " + channelID + " within " + timeout + " ms");
    }
    catch (ExecutionException ex)
    {
      throw (ChannelException)ex.getCause();
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
      throw new ChannelException("Interrupted", ex);
    }
    finally
    {
      registrations.remove(channelID, acknowledgement);
    }
  }

  protected void deregisterChannelFromPeer(InternalChannel channel)
  {
    IBuffer buffer = provideBuffer();
    buffer.startPutting(CONTROL_CHANNEL_ID).put(DEREGISTRATION).putShort(channel.getID());
    controlChannel.sendBuffer(buffer);
  }

  /**
   * Opens a channel that the peer has registered, with the protocol of the given type as its receive handler.
   *
   * @throws ChannelException if there is no such protocol in that version.
   */
  protected InternalChannel inverseOpenChannel(short channelID, String protocolType, int protocolVersion)
  {
    IProtocol<Object> protocol = createProtocol(protocolType, null);
    if (protocol == null ? protocolType != null : getVersion(protocol) != protocolVersion)
    {
      throw new ChannelException("Protocol " + protocolType + " version " + protocolVersion + " is not supported");
    }

    Channel channel = createChannel(channelID, protocol);
    addChannel(channel);
    return channel;
  }

  @Override
  protected void doActivate() throws Exception
  {
    super.doActivate();
    synchronized (stateLock)
    {
      ++handshakeGeneration;
      helloSent = false;
      helloReceived = false;
      handshakeCompleted = false;
      handshakeFailure = null;
    }

    controlChannel = createChannel(CONTROL_CHANNEL_ID, this::handleControlBuffer);
    synchronized (schedulingLock)
    {
      accepting = true;
    }
  }

  /**
   * Invalidates pending notifications first, then waits for an offer in progress before it clears the scheduler.
   */
  @Override
  protected void doDeactivate() throws Exception
  {
    ++schedulingNotificationRevision;
    synchronized (schedulingLock)
    {
      accepting = false;
      scheduler.clear();
    }

    synchronized (stateLock)
    {
      ++handshakeGeneration;
    }

    Channel control = controlChannel;
    controlChannel = null;
    negotiationContext = null;
    if (control != null)
    {
      control.deactivate();
    }

    ChannelException deactivated = new ChannelException("Connector deactivated");
    registrations.values().forEach(acknowledgement -> acknowledgement.completeExceptionally(deactivated));
    super.doDeactivate();
  }

  private void notifySendingRequired(long revision)
  {
    synchronized (schedulingNotificationLock)
    {
      if (revision == schedulingNotificationRevision)
      {
        onSendingRequired();
      }
    }
  }

  private void unschedule(InternalChannel channel)
  {
    long revision = schedulingNotificationRevision;
    if (scheduler.remove(channel))
    {
      notifySendingRequired(revision);
    }
  }

  private boolean isPendingHandshake(long generation)
  {
    synchronized (stateLock)
    {
      return generation == handshakeGeneration && !handshakeCompleted && handshakeFailure == null;
    }
  }

  private IncompatibleControlProtocolException failHandshake(IncompatibleControlProtocolException exception)
  {
    failControlHandshake(handshakeGeneration, exception);
    return exception;
  }

  /**
   * Handles a buffer received on the control channel and releases it, also when throwing.
   */
  private void handleControlBuffer(IBuffer buffer)
  {
    try
    {
      ByteBuffer byteBuffer = buffer.getByteBuffer();
      boolean received;
      boolean sent;
      synchronized (stateLock)
      {
        received = helloReceived;
        sent = helloSent;
      }

      if (!received)
      {
        handleHello(byteBuffer);
        return;
      }

      byte opcode = byteBuffer.get();
      switch (opcode)
      {
      case HELLO:
        if (sent)
        {
          throw new IllegalArgumentException("Unexpected duplicate HELLO for Net4j control protocol version " + VERSION);
        }

        throw failHandshake(new IncompatibleControlProtocolException("Unexpected duplicate Net4j control protocol HELLO"));

      case NEGOTIATION:
        INegotiationContext context = negotiationContext;
        context.getReceiver().receiveBuffer(context, byteBuffer);
        break;

      case REGISTRATION:
        handleRegistration(byteBuffer);
        break;

      case REGISTRATION_ACK:
        CompletableFuture<String> acknowledgement = registrations.remove(byteBuffer.getShort());
        if (acknowledgement != null)
        {
          acknowledgement.complete(BufferUtil.getString(byteBuffer));
        }

        break;

      case DEREGISTRATION:
        InternalChannel channel = getChannel(byteBuffer.getShort());
        if (channel != null)
        {
          removeChannel(channel);
          unschedule(channel);
        }

        break;

      default:
        throw new IllegalArgumentException("Invalid control opcode " + opcode + " for Net4j control protocol version " + VERSION);
      }
    }
    finally
    {
      buffer.release();
    }
  }

  private void handleHello(ByteBuffer byteBuffer)
  {
    byte opcode;
    try
    {
      opcode = byteBuffer.get();
    }
    catch (BufferUnderflowException ex)
    {
      throw failHandshake(new IncompatibleControlProtocolException(MALFORMED_HELLO, ex));
    }

    if (opcode != HELLO)
    {
      throw failHandshake(new IncompatibleControlProtocolException(
          INCOMPATIBLE + "unexpected control opcode " + opcode + " before HELLO, remote version is unknown"));
    }

    if (byteBuffer.remaining() != 8 || byteBuffer.getInt() != MAGIC)
    {
      throw failHandshake(new IncompatibleControlProtocolException(MALFORMED_HELLO));
    }

    int version = byteBuffer.getInt();
    if (version != VERSION)
    {
      throw failHandshake(new IncompatibleControlProtocolException(
          INCOMPATIBLE + "local version " + VERSION + ", remote version " + version));
    }

    long generation;
    synchronized (stateLock)
    {
      helloReceived = true;
      if (!helloSent)
      {
        return;
      }

      generation = handshakeGeneration;
    }

    controlHandshakeCompleted(generation);
  }

  /**
   * Opens the registered channel and queues the acknowledgement, with the failure's message if it fails.
   */
  private void handleRegistration(ByteBuffer byteBuffer)
  {
    short channelID = byteBuffer.getShort();
    String error = "";
    try
    {
      int version = byteBuffer.getInt();
      inverseOpenChannel(channelID, BufferUtil.getString(byteBuffer), version);
    }
    catch (RuntimeException ex)
    {
      error = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
    }

    IBuffer buffer = provideBuffer();
    ByteBuffer ack = buffer.startPutting(CONTROL_CHANNEL_ID).put(REGISTRATION_ACK).putShort(channelID);
    BufferUtil.putString(ack, error, true);
    controlChannel.sendBuffer(buffer);
  }

  private static int getVersion(IProtocol<?> protocol)
  {
    return protocol instanceof IProtocol2<?> protocol2 ? protocol2.getVersion() : 0;
  }
}

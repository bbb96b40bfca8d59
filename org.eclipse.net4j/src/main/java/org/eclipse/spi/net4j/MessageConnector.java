package org.eclipse.spi.net4j;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.net4j.buffer.BufferState;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.connector.IConnectorStateEvent;
import org.eclipse.net4j.util.event.IEvent;
import org.eclipse.net4j.util.lifecycle.LifecycleState;

/**
 * A connector over a provider {@link IMessageConnection connection} that carries one frame per message. Each activation
 * starts the connection with a fresh listener and stays deferred until the HELLO exchange and the negotiation are
 * complete. One send is in flight at a time; received frames are dispatched per channel, in order, on the receive
 * executor, within a zero-copy and a copy budget.
 */
public abstract class MessageConnector extends SchedulingConnector
{
  private static final long DEFAULT_RECEIVE_BUDGET = 16 << 20;

  private static final byte REGISTRATION = 2;

  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "Net4j message connector");
    thread.setDaemon(true);
    return thread;
  });

  /**
   * Guards the generations, their flags, inboxes and budgets, and {@link #inFlight}.
   */
  private final Object lock = new Object();

  private final long receiveZeroCopyBudget;

  private final long receiveCopyBudget;

  private volatile long gracefulCloseTimeout = 1000;

  private volatile IMessageConnection connection;

  private Generation generation;

  /**
   * The send of the current generation that the provider holds; <code>null</code> once it has settled.
   */
  private InFlight inFlight;

  /**
   * The thread that completes the handshake, and the NEGOTIATING event it holds back meanwhile.
   */
  private Thread handshakeCompleter;

  private IEvent negotiatingEvent;

  protected MessageConnector()
  {
    this(DEFAULT_RECEIVE_BUDGET, DEFAULT_RECEIVE_BUDGET);
  }

  protected MessageConnector(long receiveZeroCopyBudget, long receiveCopyBudget)
  {
    this.receiveZeroCopyBudget = receiveZeroCopyBudget;
    this.receiveCopyBudget = receiveCopyBudget;
  }

  /**
   * Sets the connection that the next activation starts.
   */
  public void setConnection(IMessageConnection connection)
  {
    this.connection = connection;
  }

  /**
   * Sets how long a deactivation waits for the in-flight send and the provider's graceful close before it aborts; 0
   * aborts at once.
   */
  public void setGracefulCloseTimeout(long millis)
  {
    gracefulCloseTimeout = millis;
  }

  /**
   * Stops sending and closes the connection gracefully once the in-flight send has settled; does not block. The
   * connector deactivates when the provider reports the closure.
   */
  public void closeGracefully()
  {
    Generation g;
    synchronized (lock)
    {
      g = generation;
      if (g == null)
      {
        return;
      }

      g.closing = true;
    }

    startClose(g);
  }

  /**
   * Completes the activation before the state becomes visible as {@link ConnectorState#CONNECTED CONNECTED}.
   */
  @Override
  public void setState(ConnectorState newState)
  {
    if (newState == ConnectorState.CONNECTED)
    {
      deferredActivate(true);
      LifecycleState lifecycleState = getLifecycleState();
      if (lifecycleState != LifecycleState.ACTIVE && lifecycleState != LifecycleState.ACTIVATING)
      {
        // Deactivated meanwhile, e.g. while an ACTIVATED listener ran
        return;
      }
    }

    super.setState(newState);
  }

  /**
   * Holds the NEGOTIATING event of the completing thread back until it has completed the handshake.
   */
  @Override
  public void fireEvent(IEvent event)
  {
    synchronized (lock)
    {
      if (handshakeCompleter == Thread.currentThread() && event instanceof IConnectorStateEvent
          && ((IConnectorStateEvent)event).getNewState() == ConnectorState.NEGOTIATING)
      {
        negotiatingEvent = event;
        return;
      }
    }

    fireNegotiatingEvent();
    super.fireEvent(event);
  }

  protected int getReceiveQueueCount()
  {
    synchronized (lock)
    {
      return generation == null ? 0 : generation.inboxes.size();
    }
  }

  /**
   * Announces NEGOTIATING once the negotiator has been started, after its first messages have been queued.
   */
  @Override
  protected void controlHandshakeCompleted(long generation)
  {
    boolean holding;
    synchronized (lock)
    {
      holding = handshakeCompleter == null;
      if (holding)
      {
        handshakeCompleter = Thread.currentThread();
      }
    }

    try
    {
      super.controlHandshakeCompleted(generation);
    }
    finally
    {
      if (holding)
      {
        synchronized (lock)
        {
          handshakeCompleter = null;
        }
      }

      fireNegotiatingEvent();
    }
  }

  @Override
  protected void onSendingRequired()
  {
    Generation g;
    synchronized (lock)
    {
      g = generation;
    }

    if (g != null)
    {
      pump(g);
    }
  }

  /**
   * Holds application channels back until the connection is established.
   */
  @Override
  protected void multiplexChannel(InternalChannel channel)
  {
    synchronized (lock)
    {
      Generation g = generation;
      if (g != null && !g.connected && channel != getControlChannel())
      {
        if (!g.held.contains(channel))
        {
          g.held.add(channel);
        }

        return;
      }
    }

    super.multiplexChannel(channel);
  }

  @Override
  boolean removeChannel(InternalChannel channel)
  {
    if (!super.removeChannel(channel))
    {
      return false;
    }

    List<IBuffer> frames = new ArrayList<>();
    synchronized (lock)
    {
      Generation g = generation;
      Inbox inbox = g == null ? null : g.inboxes.get(channel.getID());
      if (inbox != null && inbox.channel == channel)
      {
        g.inboxes.remove(channel.getID());
        frames.addAll(inbox.frames);
        inbox.frames.clear();
      }
    }

    frames.forEach(IBuffer::release);
    return true;
  }

  @Override
  protected void doActivate() throws Exception
  {
    super.doActivate();
    Generation g = new Generation(connection);
    synchronized (lock)
    {
      generation = g;
    }

    try
    {
      g.connection.start(g);
    }
    catch (RuntimeException ex)
    {
      if (terminate(g))
      {
        abort(g, ex);
      }

      throw ex;
    }

    synchronized (lock)
    {
      g.started = true;
      if (generation != g)
      {
        return;
      }

      if (!g.terminated)
      {
        g.ready = g.readyPending;
      }
    }

    if (g.closedDuringStart)
    {
      abort(g, null);
      throw new ConnectorException("Connection closed while starting", g.closeCause);
    }

    if (g.ready)
    {
      connect(g);
    }
  }

  @Override
  protected void doAfterActivate() throws Exception
  {
    super.doAfterActivate();
    List<InternalChannel> held;
    synchronized (lock)
    {
      Generation g = generation;
      if (g == null)
      {
        return;
      }

      g.connected = true;
      held = g.held;
    }

    held.forEach(super::multiplexChannel);
  }

  @Override
  protected void doBeforeDeactivate() throws Exception
  {
    Generation g;
    synchronized (lock)
    {
      g = generation;
      if (g != null)
      {
        g.closing = true;
      }
    }

    if (g != null)
    {
      shutdown(g);
    }

    super.doBeforeDeactivate();
  }

  @Override
  protected void doDeactivate() throws Exception
  {
    Generation g;
    InFlight retry = null;
    synchronized (lock)
    {
      g = generation;
      generation = null;
      inFlight = null;
      if (g != null)
      {
        g.terminated = true;
        retry = g.retry;
        g.retry = null;
      }
    }

    if (retry != null)
    {
      retry.buffer.release();
    }

    if (g != null)
    {
      drain(g);
    }

    super.doDeactivate();
  }

  private void fireNegotiatingEvent()
  {
    IEvent event;
    synchronized (lock)
    {
      event = negotiatingEvent;
      negotiatingEvent = null;
    }

    if (event != null)
    {
      super.fireEvent(event);
    }
  }

  private void connect(Generation g)
  {
    leaveConnecting();
    demand(g);
  }

  private void demand(Generation g)
  {
    try
    {
      g.connection.request(1);
    }
    catch (RuntimeException ex)
    {
      fail(g, ex);
    }
  }

  /**
   * Awaits the in-flight send and the provider's graceful close within the timeout, or else aborts.
   */
  private void shutdown(Generation g)
  {
    long timeout = gracefulCloseTimeout;
    boolean interrupted = false;
    if (timeout > 0 && g.ready)
    {
      startClose(g);
      long deadline = System.currentTimeMillis() + timeout;
      synchronized (lock)
      {
        for (long wait; !g.terminated && (wait = deadline - System.currentTimeMillis()) > 0;)
        {
          try
          {
            lock.wait(wait);
          }
          catch (InterruptedException ex)
          {
            interrupted = true;
            break;
          }
        }
      }
    }

    if (terminate(g))
    {
      abort(g, null);
    }

    if (interrupted)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Asks the provider to close gracefully once, when closing and no send is in flight.
   */
  private void startClose(Generation g)
  {
    synchronized (lock)
    {
      if (!g.closing || g.closeStarted || g.terminated || !g.ready || inFlight != null)
      {
        return;
      }

      g.closeStarted = true;
    }

    try
    {
      g.connection.closeGracefully();
    }
    catch (RuntimeException ex)
    {
      fail(g, ex);
    }
  }

  /**
   * Ends the generation: aborts the provider, releases the undispatched frames and deactivates.
   */
  private void fail(Generation g, Throwable cause)
  {
    if (terminate(g))
    {
      abort(g, cause);
      drain(g);
      deactivateIfCurrent(g);
    }
  }

  private boolean terminate(Generation g)
  {
    synchronized (lock)
    {
      if (g.terminated)
      {
        return false;
      }

      g.terminated = true;
      lock.notifyAll();
      return true;
    }
  }

  private void abort(Generation g, Throwable cause)
  {
    try
    {
      g.connection.abort();
    }
    catch (RuntimeException ex)
    {
      if (cause != null && cause != ex)
      {
        cause.addSuppressed(ex);
      }
    }
  }

  private void deactivateIfCurrent(Generation g)
  {
    synchronized (lock)
    {
      if (generation != g)
      {
        return;
      }
    }

    deactivate();
  }

  /**
   * Releases the frames that wait in the generation's inboxes; a frame already being dispatched stays with its handler.
   */
  private void drain(Generation g)
  {
    List<IBuffer> frames = new ArrayList<>();
    synchronized (lock)
    {
      for (Inbox inbox : g.inboxes.values())
      {
        frames.addAll(inbox.frames);
        inbox.frames.clear();
      }
    }

    frames.forEach(IBuffer::release);
  }

  private void pump(Generation g)
  {
    synchronized (lock)
    {
      if (g.pumping)
      {
        g.pumpAgain = true;
        return;
      }

      g.pumping = true;
    }

    EXECUTOR.execute(() -> runPump(g));
  }

  /**
   * Submits one buffer at a time until none is left, a send is in flight or a rejected one awaits a writable callback.
   */
  private void runPump(Generation g)
  {
    for (;;)
    {
      InFlight record;
      synchronized (lock)
      {
        record = g.retry;
        if (g.terminated || g.closing || inFlight != null || record != null && record.writables == g.writables)
        {
          g.pumping = false;
          return;
        }

        g.pumpAgain = false;
        g.retry = null;
      }

      if (record == null)
      {
        InternalChannel channel = selectScheduledChannel();
        if (channel == null)
        {
          synchronized (lock)
          {
            if (!g.pumpAgain)
            {
              g.pumping = false;
              return;
            }
          }

          continue;
        }

        IBuffer buffer;
        Queue<IBuffer> queue = channel.getSendQueue();
        synchronized (queue)
        {
          buffer = queue.poll();
        }

        if (buffer == null)
        {
          continue;
        }

        record = new InFlight(g, channel, buffer);
      }

      boolean sending;
      synchronized (lock)
      {
        sending = !g.terminated && !g.closing;
        if (sending)
        {
          inFlight = record;
          record.writables = g.writables;
        }
      }

      if (!sending)
      {
        record.buffer.release();
        continue;
      }

      boolean accepted = false;
      RuntimeException exception = null;
      try
      {
        while (!(accepted = g.connection.send(record.buffer, record)) && isWritableAgain(g, record))
        {
          // Refused, but the connection has become writable meanwhile
        }
      }
      catch (RuntimeException ex)
      {
        exception = ex;
      }

      boolean release;
      synchronized (lock)
      {
        release = exception != null ? !record.ended : !accepted && (g.terminated || g.closing);
        if (exception != null || !accepted)
        {
          record.ended = exception != null;
          if (inFlight == record)
          {
            inFlight = null;
          }

          if (!accepted && !release && exception == null)
          {
            g.retry = record;
          }
        }
      }

      if (release)
      {
        record.buffer.release();
      }

      if (exception != null)
      {
        fail(g, exception);
      }
    }
  }

  private boolean isWritableAgain(Generation g, InFlight record)
  {
    synchronized (lock)
    {
      if (g.terminated || g.closing || record.writables == g.writables)
      {
        return false;
      }

      record.writables = g.writables;
      return true;
    }
  }

  /**
   * Ends the provider's ownership of the send once.
   */
  private boolean end(InFlight record)
  {
    synchronized (lock)
    {
      if (record.ended)
      {
        return false;
      }

      record.ended = true;
      if (inFlight == record)
      {
        inFlight = null;
      }

      lock.notifyAll();
      return true;
    }
  }

  private void settle(InFlight record, Throwable failure)
  {
    if (!end(record))
    {
      return;
    }

    Generation g = record.g;
    boolean current;
    synchronized (lock)
    {
      current = generation == g && !g.terminated;
    }

    if (current && failure == null && record.channel == getControlChannel())
    {
      controlBufferSent(record.channel, record.buffer);
    }

    record.buffer.release();
    if (failure != null)
    {
      fail(g, failure);
    }
    else if (current)
    {
      completeScheduledChannel(record.channel, true);
      startClose(g);
      pump(g);
    }
  }

  private void receive(Generation g, ByteBuffer frame, Runnable releaseAction)
  {
    int start = frame.position();
    int size = frame.remaining();
    int frameSize = size < 4 ? Integer.MAX_VALUE : 4 + (frame.getShort(start + 2) & 0xFFFF);
    boolean valid = frameSize <= size && frame.getShort(start) != Short.MIN_VALUE;
    ReceivedBuffer buffer = null;
    boolean copy = false;
    synchronized (lock)
    {
      if (g.terminated)
      {
        valid = false;
      }
      else if (valid)
      {
        long charge = g.connected ? frameSize : 0;
        if (g.zeroCopy + charge <= receiveZeroCopyBudget)
        {
          g.zeroCopy += charge;
          buffer = new ReceivedBuffer(g, frame.slice(start, frameSize), charge, 0, releaseAction);
        }
        else if (g.copy + charge <= receiveCopyBudget)
        {
          g.copy += charge;
          copy = true;
        }
      }
    }

    if (copy)
    {
      ByteBuffer data = ByteBuffer.allocate(frameSize).put(frame.slice(start, frameSize));
      releaseAction.run();
      buffer = new ReceivedBuffer(g, data, 0, frameSize, null);
    }
    else if (buffer == null)
    {
      releaseAction.run();
      if (valid)
      {
        fail(g, new IllegalStateException("Receive budget exceeded by a frame of " + frameSize + " bytes"));
      }
      else
      {
        fail(g, new IllegalArgumentException("Malformed frame of " + size + " bytes"));
      }

      return;
    }

    buffer.byteBuffer.position(4);
    boolean accepted;
    Inbox inbox = null;
    synchronized (lock)
    {
      accepted = !g.terminated;
      if (accepted)
      {
        inbox = route(g, buffer, true);
      }
    }

    if (inbox == null)
    {
      buffer.release();
    }

    if (accepted)
    {
      try
      {
        g.connection.request(1);
      }
      catch (RuntimeException ex)
      {
        if (inbox == null || !inbox.failAfterDispatch(ex))
        {
          fail(g, ex);
        }
      }
    }
  }

  /**
   * Queues the frame in its channel's inbox. A frame for an unknown channel waits in the control inbox behind the
   * registration of that channel, if there is one, otherwise it is not routed. Called with the lock held.
   *
   * @return the inbox, or <code>null</code> if the frame is not routed.
   */
  private Inbox route(Generation g, ReceivedBuffer buffer, boolean mayWait)
  {
    short channelID = buffer.getChannelID();
    InternalChannel channel = channelID == 0 ? (InternalChannel)getControlChannel() : getChannel(channelID);
    Inbox inbox = g.inboxes.get(channelID);
    if (channel == null)
    {
      inbox = g.inboxes.get((short)0);
      if (!mayWait || !g.registrations.contains(channelID))
      {
        return null;
      }
    }
    else if (inbox == null)
    {
      inbox = new Inbox(g, channel);
      g.inboxes.put(channelID, inbox);
    }

    short registered = registration(buffer);
    if (registered != 0)
    {
      g.registrations.add(registered);
    }

    inbox.frames.add(buffer);
    if (!inbox.busy)
    {
      inbox.busy = true;
      ExecutorService executor = getConfig().getReceiveExecutor();
      (executor == null ? EXECUTOR : executor).execute(inbox::run);
    }

    return inbox;
  }

  /**
   * Returns the ID of the channel that a control REGISTRATION frame opens, or 0.
   */
  private static short registration(IBuffer buffer)
  {
    ByteBuffer byteBuffer = buffer.getByteBuffer();
    return buffer.getChannelID() == 0 && byteBuffer.limit() >= 7 && byteBuffer.get(4) == REGISTRATION
        ? byteBuffer.getShort(5)
        : 0;
  }

  /**
   * A connection of a message provider. Frames are {@link IBuffer buffers}: a short channel ID, a short payload size
   * and the payload.
   */
  public interface IMessageConnection
  {
    /**
     * Starts connecting; the listener receives all callbacks of this connection.
     */
    public void start(Listener listener);

    /**
     * Sends the buffer's frame.
     *
     * @return <code>false</code> if refused, the caller keeps the buffer and may retry after
     *         {@link Listener#writable()}; <code>true</code> if accepted, the connection borrows the buffer until
     *         exactly one terminal callback.
     */
    public boolean send(IBuffer buffer, SendCallback callback);

    /**
     * Grants credit for the given number of received messages.
     */
    public void request(long messages);

    public void closeGracefully();

    public void abort();

    /**
     * Receives the callbacks of a connection.
     */
    public interface Listener
    {
      public void ready();

      /**
       * Delivers a frame; the release action returns its storage to the provider and must be run once.
       */
      public void received(ByteBuffer frame, Runnable releaseAction);

      public void writable();

      public void closed(Throwable cause);
    }

    /**
     * Receives the outcome of an accepted send.
     */
    public interface SendCallback
    {
      public void completed();

      public void failed(Throwable failure);
    }
  }

  /**
   * One activation: the connection, its listener callbacks and its state.
   */
  private final class Generation implements IMessageConnection.Listener
  {
    private final IMessageConnection connection;

    private final Map<Short, Inbox> inboxes = new HashMap<>();

    private final List<InternalChannel> held = new ArrayList<>();

    private boolean started;

    private boolean readyPending;

    private volatile boolean ready;

    private boolean connected;

    private boolean closing;

    private boolean closeStarted;

    private boolean terminated;

    private volatile boolean closedDuringStart;

    private volatile Throwable closeCause;

    private boolean pumping;

    private boolean pumpAgain;

    private long writables;

    private final List<Short> registrations = new ArrayList<>();

    private InFlight retry;

    private long zeroCopy;

    private long copy;

    public Generation(IMessageConnection connection)
    {
      this.connection = connection;
    }

    @Override
    public void ready()
    {
      synchronized (lock)
      {
        if (terminated || ready || readyPending)
        {
          return;
        }

        if (!started)
        {
          readyPending = true;
          return;
        }

        ready = true;
      }

      connect(this);
    }

    @Override
    public void received(ByteBuffer frame, Runnable releaseAction)
    {
      receive(this, frame, releaseAction);
    }

    @Override
    public void writable()
    {
      synchronized (lock)
      {
        if (terminated)
        {
          return;
        }

        ++writables;
      }

      pump(this);
    }

    @Override
    public void closed(Throwable cause)
    {
      boolean wasStarted;
      synchronized (lock)
      {
        wasStarted = started;
        if (!started && !terminated)
        {
          closeCause = cause;
          closedDuringStart = true;
        }
      }

      if (terminate(this) && wasStarted)
      {
        drain(this);
        deactivateIfCurrent(this);
      }
    }
  }

  /**
   * The frames of a channel that wait for their dispatch, and whether a dispatch task is running.
   */
  private final class Inbox
  {
    private final Generation g;

    private final InternalChannel channel;

    private final Queue<IBuffer> frames = new ArrayDeque<>();

    private boolean busy;

    private RuntimeException failure;

    public Inbox(Generation g, InternalChannel channel)
    {
      this.g = g;
      this.channel = channel;
    }

    /**
     * Fails the generation once the frames queued so far are dispatched.
     *
     * @return <code>false</code> if nothing is queued.
     */
    public boolean failAfterDispatch(RuntimeException failure)
    {
      synchronized (lock)
      {
        if (busy && this.failure == null)
        {
          this.failure = failure;
          return true;
        }

        return false;
      }
    }

    public void run()
    {
      for (;;)
      {
        IBuffer buffer;
        RuntimeException failed = null;
        synchronized (lock)
        {
          buffer = frames.poll();
          if (buffer == null)
          {
            busy = false;
            failed = failure;
            failure = null;
          }
        }

        if (buffer == null)
        {
          if (failed != null)
          {
            fail(g, failed);
          }

          return;
        }

        if (buffer.getChannelID() != channel.getID())
        {
          boolean routed;
          synchronized (lock)
          {
            routed = !g.terminated && route(g, (ReceivedBuffer)buffer, false) != null;
          }

          if (!routed)
          {
            buffer.release();
          }
        }
        else
        {
          short registered = registration(buffer);
          try
          {
            channel.handleBufferFromMultiplexer(buffer);
          }
          catch (RuntimeException ex)
          {
            buffer.release();
            fail(g, ex);
          }

          if (registered != 0)
          {
            synchronized (lock)
            {
              g.registrations.remove((Object)registered);
            }
          }
        }
      }
    }
  }

  /**
   * A send that the provider holds, and its callback.
   */
  private final class InFlight implements IMessageConnection.SendCallback
  {
    private final Generation g;

    private final InternalChannel channel;

    private final IBuffer buffer;

    private long writables;

    private boolean ended;

    public InFlight(Generation g, InternalChannel channel, IBuffer buffer)
    {
      this.g = g;
      this.channel = channel;
      this.buffer = buffer;
    }

    @Override
    public void completed()
    {
      settle(this, null);
    }

    @Override
    public void failed(Throwable failure)
    {
      settle(this, failure);
    }
  }

  /**
   * A received frame, either aliasing the provider's storage or copied; its budget returns when it is released.
   */
  private final class ReceivedBuffer implements IBuffer
  {
    private final Generation g;

    private final ByteBuffer byteBuffer;

    private final long zeroCopyCharge;

    private final long copyCharge;

    private final Runnable releaseAction;

    private volatile BufferState state = BufferState.GETTING;

    public ReceivedBuffer(Generation g, ByteBuffer byteBuffer, long zeroCopyCharge, long copyCharge,
        Runnable releaseAction)
    {
      this.g = g;
      this.byteBuffer = byteBuffer;
      this.zeroCopyCharge = zeroCopyCharge;
      this.copyCharge = copyCharge;
      this.releaseAction = releaseAction;
    }

    @Override
    public short getChannelID()
    {
      return byteBuffer.getShort(0);
    }

    @Override
    public BufferState getState()
    {
      return state;
    }

    @Override
    public ByteBuffer getByteBuffer()
    {
      return byteBuffer;
    }

    @Override
    public ByteBuffer startPutting(short channelID)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void flip()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean write(SocketChannel socketChannel)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void release()
    {
      synchronized (lock)
      {
        if (state == BufferState.RELEASED)
        {
          return;
        }

        state = BufferState.RELEASED;
        g.zeroCopy -= zeroCopyCharge;
        g.copy -= copyCharge;
      }

      if (releaseAction != null)
      {
        releaseAction.run();
      }
    }
  }
}

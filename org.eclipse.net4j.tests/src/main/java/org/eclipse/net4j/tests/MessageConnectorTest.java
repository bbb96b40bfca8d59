/*
 * Drives a MessageConnector through an in-memory IMessageConnection whose start, send, request,
 * graceful close and abort behaviour each test scripts with flags and latches, then checks buffer
 * ownership, receive demand, shutdown order and reconnect generations. Each test builds a
 * MemoryConnection and hands it to a TestConnector, usually through activate, which waits for
 * CONNECTED. It then enqueues buffers or injects frames through the provider listener, and settles
 * them by hand with complete, fail, writable or closed. MemoryConnection parks accepted sends in a
 * FIFO queue until complete, fail or abort settles them, and answers the first request after each
 * start with a HELLO frame, so every activation sees one HELLO. The frame helpers all build one
 * wire form: a big-endian short channel ID, a short payload size, then the payload. A buffer in
 * state RELEASED or DISPOSED is how the tests decide that ownership came back to Net4j.
 */
package org.eclipse.net4j.tests;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.buffer.BufferState;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferProvider;
import org.eclipse.net4j.channel.ChannelException;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.connector.IConnectorStateEvent;
import org.eclipse.net4j.protocol.IProtocol;
import org.eclipse.net4j.signal.RequestWithConfirmation;
import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.net4j.signal.SignalProtocolDeactivatedException;
import org.eclipse.net4j.util.container.ContainerEventAdapter;
import org.eclipse.net4j.util.container.IContainer;
import org.eclipse.net4j.util.event.IListener;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;
import org.eclipse.net4j.util.lifecycle.LifecycleState;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.IChallengeResponse;
import org.eclipse.net4j.util.security.INegotiationContext;
import org.eclipse.net4j.util.security.Negotiator;
import org.eclipse.net4j.util.tests.AbstractOMTest;
import org.eclipse.spi.net4j.InternalBuffer;
import org.eclipse.spi.net4j.MessageConnector;
import org.eclipse.spi.net4j.Protocol;

/**
 * Tests deterministic ownership for the public message-connection provider API.
 */
public class MessageConnectorTest extends AbstractOMTest
{
  /** A regular close must use the provider's graceful shutdown. */
  public void testRegularCloseUsesGracefulTransportShutdown() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);

    try
    {
      // close() must reach the provider through closeGracefully; MemoryConnection answers that
      // with closed(null) inside the same call, so the flags can be checked as soon as close
      // returns and no abort is expected.
      connector.close();
      assertTrue("Regular close did not request provider graceful closure", connection.gracefulCloseRequested);
      assertEquals("Successful graceful closure aborted the provider", 0, connection.abortCount.get());
    }
    finally
    {
      // Runs even when an assertion fails, so no connector outlives its test; on the normal path
      // the connector is already closed when this call is made.
      LifecycleUtil.deactivate(connector);
    }
  }

  /** Regular lifecycle deactivation must use the same provider shutdown path. */
  public void testRegularDeactivateUsesGracefulTransportShutdown() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);

    // Deactivation returns only after the provider close, because closeGracefully reports
    // closed(null) synchronously here; the flags below are therefore already final.
    LifecycleUtil.deactivate(connector);

    assertTrue("Regular deactivation did not request provider graceful closure", connection.gracefulCloseRequested);
    assertEquals("Successful graceful closure aborted the provider", 0, connection.abortCount.get());
  }

  /** An explicit close may overlap the automatic deactivation close trigger. */
  public void testConcurrentExplicitAndAutomaticGracefulCloseStartsProviderOnce() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // Suppressing the closed notification keeps the graceful close open, so the explicit and
    // automatic close triggers overlap until the test calls listener.closed(null) itself.
    connection.suppressGracefulCloseNotification = true;
    TestConnector connector = activate(connection);

    // The explicit close starts first on this thread; the deactivation thread then arrives while
    // the handshake is still open and must join it instead of calling closeGracefully a second
    // time.
    connector.closeGracefully();
    final AtomicReference<Throwable> deactivationFailure = new AtomicReference<Throwable>();
    Thread deactivation = new Thread(() -> {
      try
      {
        LifecycleUtil.deactivate(connector);
      }
      catch (Throwable ex)
      {
        deactivationFailure.set(ex);
      }
    }, "MessageConnectorTest concurrent graceful close");
    deactivation.start();

    try
    {
      assertTrue("The provider close did not start", connection.gracefulCloseEntered.await(5, TimeUnit.SECONDS));
      // gracefulCloseCount counts every provider closeGracefully call, so a second start of the
      // handshake from either path would show up here as 2.
      assertEquals("Explicit and automatic close both started the provider handshake", 1,
          connection.gracefulCloseCount.get());
      // Delivering closed by hand finishes the handshake that both paths wait on; without it the
      // deactivation thread stays blocked and the join below times out.
      connection.listener.closed(null);
      deactivation.join(5000);
      assertFalse("Deactivation did not complete after the close callback", deactivation.isAlive());
      assertNull(deactivationFailure.get());
      assertEquals("Successful graceful closure aborted the provider", 0, connection.abortCount.get());
    }
    finally
    {
      // If an assertion failed before the callback was delivered, the thread may still be waiting
      // for closure, so the callback is sent again before the final deactivation.
      if (deactivation.isAlive())
      {
        connection.listener.closed(null);
        deactivation.join(5000);
      }

      LifecycleUtil.deactivate(connector);
    }
  }

  /** Deactivation must first flush messages accepted before shutdown was requested. */
  public void testRegularDeactivateDrainsTheFinalSendBeforeProviderClosure() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);
    // enqueue hands the buffer to the control channel; MemoryConnection accepts it and parks it in
    // its pending queue, so a send is still unsettled when deactivation starts.
    IBuffer buffer = enqueue(connector, connector.getControlChannel());

    assertTrue("The pending message was not submitted", connection.sent.await(5, TimeUnit.SECONDS));

    final AtomicReference<Throwable> deactivationFailure = new AtomicReference<Throwable>();
    // Deactivation runs on its own thread because it is expected to wait for the unsettled send;
    // on this thread it would block before complete() could be called.
    Thread deactivation = new Thread(() -> {
      try
      {
        LifecycleUtil.deactivate(connector);
      }
      catch (Throwable ex)
      {
        deactivationFailure.set(ex);
      }
    }, "MessageConnectorTest graceful deactivation");
    deactivation.start();

    try
    {
      // deactivationEntered opens inside doBeforeDeactivate, so from here the lifecycle is
      // shutting down while the provider still holds the send; graceful close must not have been
      // requested yet.
      assertTrue("Deactivation did not enter its lifecycle hook", connector.deactivationEntered.await(5, TimeUnit.SECONDS));
      assertFalse("Provider closure began while a send was still pending", connection.gracefulCloseRequested);
      // Settling the parked send is the event that lets deactivation move on to the graceful close
      // and then finish.
      connection.complete();
      deactivation.join(5000);
      assertFalse("Deactivation did not finish after terminal closure", deactivation.isAlive());
      assertNull(deactivationFailure.get());
      assertTrue("Graceful closure did not progress after the final send completion",
          connection.gracefulCloseRequested);
      assertEquals("Successful graceful closure aborted the provider", 0, connection.abortCount.get());
      assertReleased(buffer);
    }
    finally
    {
      if (deactivation.isAlive())
      {
        connection.complete();
        deactivation.join(5000);
      }

      LifecycleUtil.deactivate(connector);
    }
  }

  /** A provider that ignores graceful shutdown must not block automatic deactivation indefinitely. */
  public void testAutomaticGracefulCloseTimeoutFallsBackToAbort() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    connection.suppressGracefulCloseNotification = true;
    TestConnector connector = activate(connection);
    // With the closed notification suppressed the graceful close never finishes, so only the
    // timeout of 50 can end the wait; the test expects exactly one abort afterwards and deactivate
    // to return.
    connector.setGracefulCloseTimeout(50);

    LifecycleUtil.deactivate(connector);

    assertTrue("Automatic shutdown did not initiate provider graceful closure", connection.gracefulCloseRequested);
    assertEquals("Timeout did not fall back to provider abort", 1, connection.abortCount.get());
  }

  /** A zero timeout remains the explicit immediate-abort policy. */
  public void testZeroGracefulCloseTimeoutAbortsImmediately() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);
    // Zero selects the immediate-abort policy: the test expects closeGracefully never to be called
    // and abort to be called once.
    connector.setGracefulCloseTimeout(0);

    LifecycleUtil.deactivate(connector);

    assertFalse("Zero timeout unexpectedly requested graceful closure", connection.gracefulCloseRequested);
    assertEquals("Zero timeout did not abort exactly once", 1, connection.abortCount.get());
  }

  /** Interrupting an automatic graceful wait must preserve the requesting thread's interrupt status. */
  public void testInterruptedGracefulCloseWaitRestoresInterruptStatus() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    connection.suppressGracefulCloseNotification = true;
    TestConnector connector = activate(connection);
    // A long timeout makes sure the wait is ended by the interrupt and not by expiry, well inside
    // the 5-second join below.
    connector.setGracefulCloseTimeout(10_000);
    final AtomicBoolean interruptRestored = new AtomicBoolean();

    // The worker reads its own interrupt flag right after deactivate returns; the flag must still
    // be set, since swallowing the interrupt in the wait would clear it.
    Thread deactivation = new Thread(() -> {
      LifecycleUtil.deactivate(connector);
      interruptRestored.set(Thread.currentThread().isInterrupted());
    }, "MessageConnectorTest interrupted graceful deactivation");
    deactivation.start();

    try
    {
      assertTrue("Provider graceful closure was not entered",
          connection.gracefulCloseEntered.await(5, TimeUnit.SECONDS));
      // The interrupt is sent only after closeGracefully has been entered, so it lands in the wait
      // for the closed notification, which never comes here.
      deactivation.interrupt();
      deactivation.join(5000);
      assertFalse("Interrupted deactivation did not finish", deactivation.isAlive());
      assertTrue("Deactivation did not preserve the interrupt status", interruptRestored.get());
      assertEquals("Interrupted deactivation did not abort the provider", 1, connection.abortCount.get());
    }
    finally
    {
      if (deactivation.isAlive())
      {
        deactivation.interrupt();
        deactivation.join(5000);
      }

      LifecycleUtil.deactivate(connector);
    }
  }

  /** A data frame for a channel that is still being registered must wait for that registration. */
  public void testDataFrameWaitsForPrecedingControlChannelRegistration() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);
    // Negative IDs name the test channels: -23 is registered through a control frame, -24 is
    // opened directly and has nothing to do with that registration.
    final short channelID = -23;
    final short independentChannelID = -24;
    CountDownLatch protocolCreationEntered = new CountDownLatch(1);
    CountDownLatch allowProtocolCreation = new CountDownLatch(1);
    CountDownLatch dataFrameReceived = new CountDownLatch(1);
    CountDownLatch independentFrameReceived = new CountDownLatch(1);
    CountDownLatch channelRegistered = new CountDownLatch(1);
    AtomicInteger dataFrameReleases = new AtomicInteger();
    AtomicInteger independentFrameReleases = new AtomicInteger();
    // createProtocol gives this latch to protocols created with a null type and dataFrameReceived
    // to all others, so delivery on each channel is observed separately.
    connector.setIndependentDataFrameReceived(independentFrameReceived);
    connector.openInverse(independentChannelID);
    // From here every createProtocol call blocks until allowProtocolCreation opens, which holds
    // the registration of -23 half done.
    connector.blockProtocolCreation(protocolCreationEntered, allowProtocolCreation, dataFrameReceived);
    // Counts down only when the container reports channel -23 as added, which marks the end of its
    // registration.
    ContainerEventAdapter<IChannel> channelRegistrationListener = new ContainerEventAdapter<IChannel>()
    {
      @Override
      protected void onAdded(IContainer<IChannel> container, IChannel channel)
      {
        if (channel.getID() == channelID)
        {
          channelRegistered.countDown();
        }
      }
    };
    connector.addListener(channelRegistrationListener);

    try
    {
      // The registration frame carries channel -23 and the protocol type; it is handled on the
      // receive path and blocks in createProtocol.
      connection.receive(registrationFrame(channelID, "test.protocol"), () -> {
        // The registration frame needs no release action.
      });

      // The control frame must go through the real registration path, create its
      // protocol and stay unpublished while protocol creation is blocked.
      assertTrue("The actual control-channel registration path did not reach protocol creation",
          protocolCreationEntered.await(5, TimeUnit.SECONDS));
      // A second demand grant shows the registration frame was accepted and receiving re-armed
      // although its handling is still blocked.
      awaitRequests(connection, 2);
      assertNull("The channel was registered before its control operation completed",
          connector.getChannel(channelID));
      // The data frame arrives while -23 is still unpublished; it must be held, not discarded, so
      // its release count stays at 0.
      connection.receive(dataFrame(channelID), dataFrameReleases::incrementAndGet);
      assertEquals("A dependent data frame was discarded before channel registration", 0,
          dataFrameReleases.get());
      // A third grant shows that the held frame did not stop further receiving on the connection.
      awaitRequests(connection, 3);
      // An unrelated channel must not wait behind the pending control operation.
      connection.receive(dataFrame(independentChannelID), independentFrameReleases::incrementAndGet);
      assertTrue("A pending channel registration blocked an independent channel",
          independentFrameReceived.await(5, TimeUnit.SECONDS));
      assertEquals("The independent data frame was not released exactly once", 1, independentFrameReleases.get());
      // Unblocking protocol creation lets the registration finish, send its acknowledgement and
      // publish the channel, after which the held data frame is delivered and released once.
      allowProtocolCreation.countDown();
      // The acknowledgement and the last sent buffer only feed the failure message;
      // acknowledgementError reads a length-prefixed string out of that buffer.
      boolean acknowledgementSent = connection.sent.await(5, TimeUnit.SECONDS);
      boolean registered = channelRegistered.await(5, TimeUnit.SECONDS);
      assertTrue("The control registration did not publish the new channel (registered="
          + connector.getChannel(channelID) + ", ack="
          + (acknowledgementSent ? acknowledgementError(connection.lastBuffer) : "not sent")
          + ", aborted=" + connection.aborted + ")", registered);
      assertTrue("The data frame was not delivered after the control channel registered it",
          dataFrameReceived.await(5, TimeUnit.SECONDS));
      assertEquals("The dependent data frame was not released exactly once", 1, dataFrameReleases.get());
    }
    finally
    {
      allowProtocolCreation.countDown();
      connector.removeListener(channelRegistrationListener);
      LifecycleUtil.deactivate(connector);
    }
  }

  /** A channel that disappears before receive lookup must not retain or reintroduce its receive queue. */
  public void testRemovalRacingFirstReceiveReleasesStaleFrame() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);
    // Baseline taken before the channel is opened; a removed channel must leave the receive-queue
    // count back at this value.
    int initialReceiveQueueCount = connector.getReceiveQueueCountForTest();
    IChannel channel = connector.openInverse((short)-28);
    CountDownLatch raceStart = new CountDownLatch(1);
    CountDownLatch frameReleased = new CountDownLatch(1);
    AtomicInteger providerReleases = new AtomicInteger();
    Thread receiver = null;
    Thread remover = null;
    final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();

    try
    {
      // Both threads wait on raceStart so the frame lookup and the channel close start together;
      // whichever wins, the frame must be released once and no queue may remain.
      receiver = new Thread(() -> {
        try
        {
          raceStart.await();
          connection.receive(dataFrame((short)-28), () -> {
            providerReleases.incrementAndGet();
            frameReleased.countDown();
          });
        }
        catch (Throwable ex)
        {
          failure.compareAndSet(null, ex);
        }
      }, "Receive lookup race");
      receiver.start();

      remover = new Thread(() -> {
        try
        {
          raceStart.await();
          channel.close();
        }
        catch (Throwable ex)
        {
          failure.compareAndSet(null, ex);
        }
      }, "Remove receive channel");
      remover.start();

      raceStart.countDown();
      receiver.join(5000);
      remover.join(5000);

      assertFalse("The receive callback did not finish", receiver.isAlive());
      assertFalse("The channel close did not finish", remover.isAlive());
      assertEquals("Channel removal retained its receive queue", initialReceiveQueueCount,
          connector.getReceiveQueueCountForTest());
      assertTrue("The frame was not released after the channel removal race",
          frameReleased.await(5, TimeUnit.SECONDS));
      assertNull(failure.get());
      assertNull(connector.getChannel((short)-28));
      assertEquals("The stale-channel frame was not released exactly once", 1, providerReleases.get());
      assertEquals("The removed channel's receive queue was retained", initialReceiveQueueCount,
          connector.getReceiveQueueCountForTest());
    }
    finally
    {
      // Counting down an open latch is a no-op; this frees any thread still waiting if an
      // assertion fired before the race began.
      raceStart.countDown();
      if (receiver != null)
      {
        receiver.join(1000);
      }

      if (remover != null)
      {
        remover.join(1000);
      }

      channel.close();
      LifecycleUtil.deactivate(connector);
    }
  }

  /** Removing a channel before its first receive must not recreate its dispatcher queue. */
  public void testRemovalBeforeFirstReceiveQueueCreationDoesNotReintroduceQueue() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);
    int initialReceiveQueueCount = connector.getReceiveQueueCountForTest();
    IChannel channel = connector.openInverse((short)-29);
    CountDownLatch frameReleased = new CountDownLatch(1);
    AtomicInteger providerReleases = new AtomicInteger();

    try
    {
      // Closing first makes the frame below target a channel that is already gone, the case in
      // which receive must not create a new queue or make the channel visible again.
      channel.close();
      assertNull("The channel remained registered after removal", connector.getChannel((short)-29));
      assertEquals("Channel removal retained its receive queue", initialReceiveQueueCount,
          connector.getReceiveQueueCountForTest());
      connection.receive(dataFrame((short)-29), () -> {
        providerReleases.incrementAndGet();
        frameReleased.countDown();
      });
      assertTrue("The frame for the removed channel was not released",
          frameReleased.await(5, TimeUnit.SECONDS));
      assertNull("A stale frame made the removed channel visible again", connector.getChannel((short)-29));
      assertEquals("The discarded frame was not released exactly once", 1, providerReleases.get());
      assertEquals("A stale frame created an orphaned receive queue",
          initialReceiveQueueCount, connector.getReceiveQueueCountForTest());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /** HELLO has exactly one meaning; a second occurrence leaves no connected peer. */
  public void testDuplicateHelloClosesAnEstablishedMessageConnection() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);
    AtomicInteger releaseCount = new AtomicInteger();

    try
    {
      // Activation already consumed the HELLO that MemoryConnection.request sent, so this second
      // one must end the connection: the frame released once, the provider aborted, the connector
      // no longer CONNECTED.
      connection.receive(controlHelloFrame(), releaseCount::incrementAndGet);
      awaitInactive(connector);
      assertEquals("The duplicate HELLO frame was not released", 1, releaseCount.get());
      assertTrue("The provider connection remained open after a duplicate HELLO", connection.aborted);
      assertFalse("A duplicate HELLO left the connector connected",
          connector.getState() == ConnectorState.CONNECTED);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /** HELLO must traverse the common receive path so the configured byte budget covers it. */
  public void testMalformedHelloDoesNotBypassReceiveAccounting() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // Both receive budgets are zero, so the test expects this frame to be refused by receive
    // accounting rather than checked on a separate HELLO path.
    TestConnector connector = activate(connection, 0, 0);
    AtomicInteger releases = new AtomicInteger();

    try
    {
      // A HELLO-sized control frame with a wrong magic number.
      ByteBuffer malformed = ByteBuffer.allocate(13).order(ByteOrder.BIG_ENDIAN);
      // Header: channel 0 and payload size 9; payload: byte 0, a four-byte value other than the
      // HELLO magic, and version 1, 13 bytes in all like a real HELLO.
      malformed.putShort((short)0).putShort((short)9).put((byte)0).putInt(0x12345678)
          .putInt(1).flip();
      connection.receive(malformed, releases::incrementAndGet);
      awaitInactive(connector);
      assertTrue("A malformed HELLO bypassed the receive budget", connection.aborted);
      assertEquals("The malformed frame provider lease was not released exactly once", 1, releases.get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Same check as the malformed case, but with a correct HELLO body followed by one extra byte, so
   * the size field is 10 and the frame is 14 bytes long.
   */
  public void testOversizedHelloDoesNotBypassReceiveAccounting() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection, 0, 0);
    AtomicInteger releases = new AtomicInteger();

    try
    {
      ByteBuffer oversized = ByteBuffer.allocate(14).order(ByteOrder.BIG_ENDIAN);
      oversized.putShort((short)0).putShort((short)10).put((byte)0)
          .putInt(0x45494B45).putInt(1).put((byte)0).flip();
      connection.receive(oversized, releases::incrementAndGet);
      awaitInactive(connector);
      assertTrue("An oversized HELLO bypassed the receive budget", connection.aborted);
      assertEquals("The oversized frame provider lease was not released exactly once", 1, releases.get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /** Exhausting the single receive-memory budget must fail a synchronous request blocked on a partial reply. */
  public void testReceiveBudgetExhaustionFailsPendingConfirmationAndReleasesLeases() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    ExecutorService executor = Executors.newCachedThreadPool();
    // Zero-copy budget 9 and copy budget 0: the 9-byte signal frame uses the whole zero-copy
    // budget and cannot be copied, so the next 5-byte data frame has nowhere to fit.
    TestConnector connector = new TestConnector(9, 0);
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    // One executor serves both receive dispatch and the signal protocol, so shutdownNow in finally
    // stops all of their threads together.
    connector.getConfig().setReceiveExecutor(executor);
    connector.setConnection(connection);

    TestSignalProtocol protocol = new TestSignalProtocol();
    protocol.setExecutorService(executor);
    CountDownLatch requesting = new CountDownLatch(1);
    AtomicReference<Throwable> requestFailure = new AtomicReference<Throwable>();
    AtomicInteger partialResponseReleases = new AtomicInteger();
    AtomicInteger exhaustionFrameReleases = new AtomicInteger();
    Thread requestThread = null;
    TestConnector unrelatedConnector = null;

    try
    {
      LifecycleUtil.activate(connector);
      // protocol.open then bypasses registerChannelWithPeer; no peer answers registrations in this
      // in-memory setup.
      connector.setSkipPeerRegistration(true);
      protocol.open(connector);
      short channelID = protocol.getChannel().getID();

      // The request runs on its own thread because it blocks until a confirmation arrives or the
      // protocol is deactivated; the failure it ends with is kept for the asserts below.
      requestThread = new Thread(() -> {
        try
        {
          // The confirmation needs more data than the partial reply supplies.
          new RequestWithConfirmation<Object>(protocol, (short)31)
          {
            @Override
            protected void requesting(ExtendedDataOutputStream out) throws Exception
            {
              requesting.countDown();
            }

            @Override
            protected Object confirming(ExtendedDataInputStream in) throws Exception
            {
              return in.readInt();
            }
          }.send();
        }
        catch (Throwable ex)
        {
          requestFailure.set(ex);
        }
      }, "Pending confirmation request");
      requestThread.start();

      assertTrue("The confirmation request was not serialized", requesting.await(5, TimeUnit.SECONDS));
      assertTrue("The confirmation request was not sent", connection.firstAttempt.await(5, TimeUnit.SECONDS));
      assertTrue("The confirmation send did not enter provider ownership",
          connection.firstPendingSend.await(5, TimeUnit.SECONDS));
      IBuffer request = connection.lastBuffer;
      // The request's correlation is the first int after the four-byte frame header of the sent
      // buffer.
      int requestCorrelation = request.getByteBuffer().duplicate().order(ByteOrder.BIG_ENDIAN).getInt(4);

      // Settle the request write first so only the receive side holds memory.
      connection.complete();

      // Builds the reply correlation from the request one: clear the low bit, negate, set the low
      // bit; a request correlation of 4 or 5 gives -4 and then -3.
      int confirmationCorrelation = -(requestCorrelation & ~1) | 1;
      // The reply carries only one payload byte after its correlation, while confirming reads a
      // full int, so the request stays blocked and keeps this frame leased.
      connection.receive(signalFrame(channelID, confirmationCorrelation), partialResponseReleases::incrementAndGet);
      // The partial confirmation stays leased; the next frame exceeds the receive budget.
      awaitRequests(connection, 2);
      assertEquals("The partial confirmation should remain leased while the request waits", 0,
          partialResponseReleases.get());
      connection.receive(dataFrame(channelID), exhaustionFrameReleases::incrementAndGet);

      // After exhaustion the test expects the connector inactive, the blocked request failed with
      // SignalProtocolDeactivatedException, both frames released once and the provider aborted.
      awaitInactive(connector);
      requestThread.join(5000);
      assertFalse("Receive-budget exhaustion did not unblock the pending confirmation", requestThread.isAlive());
      assertTrue("The pending request did not fail with a protocol deactivation exception",
          requestFailure.get() instanceof SignalProtocolDeactivatedException);
      assertEquals("The leased partial response was not released exactly once", 1, partialResponseReleases.get());
      assertEquals("The frame rejected by the receive budget was not released exactly once", 1,
          exhaustionFrameReleases.get());
      assertTrue("The exhausted connection was not aborted", connection.aborted);

      // A different connection owns a different receive budget.
      final MemoryConnection unrelatedConnection = new MemoryConnection();
      // A second connector with default budgets must still deliver on channel -29, showing the
      // exhausted budget belonged only to the first connection.
      unrelatedConnector = activate(unrelatedConnection);
      CountDownLatch unrelatedFrameReceived = new CountDownLatch(1);
      IChannel unrelatedChannel = unrelatedConnector.openInverse((short)-29);
      unrelatedChannel.setReceiveHandler(buffer -> {
        buffer.release();
        unrelatedFrameReceived.countDown();
      });
      unrelatedConnection.receive(dataFrame((short)-29), () -> {
        // Provider-owned buffers use a no-op release action.
      });
      assertTrue("Receive-budget exhaustion affected an unrelated connection",
          unrelatedFrameReceived.await(5, TimeUnit.SECONDS));
    }
    finally
    {
      protocol.close();
      if (requestThread != null && requestThread.isAlive())
      {
        requestThread.interrupt();
        requestThread.join(1000);
      }

      if (unrelatedConnector != null)
      {
        LifecycleUtil.deactivate(unrelatedConnector);
      }

      LifecycleUtil.deactivate(connector);
      executor.shutdownNow();
    }
  }

  /**
   * An accepted send stays in PUTTING while the provider holds it; the buffer only returns to
   * Net4j when its callback completes.
   */
  public void testAcceptedSendCompletesAndReleasesBuffer() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);

    try
    {
      IBuffer buffer = enqueue(connector, connector.getControlChannel());
      assertTrue("Message was not submitted", connection.sent.await(5, TimeUnit.SECONDS));
      assertSame(buffer, connection.lastBuffer);
      assertEquals(BufferState.PUTTING, buffer.getState());
      assertEquals(1, connection.sendCount.get());

      connection.complete();
      awaitReleased(buffer);
      assertReleased(buffer);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testSingleInFlightAndWritableAfterRejection() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // rejectNext makes the first send attempt return false, so the connector has to wait for
    // writable() before trying again.
    connection.rejectNext = true;
    TestConnector connector = activate(connection);

    try
    {
      IBuffer first = enqueue(connector, connector.getControlChannel());
      IBuffer second = enqueue(connector, connector.getControlChannel());
      // sendCount includes the rejected attempt; it reads 1 here and 2 after the retry, and must
      // not reach 3 before the first send completes.
      assertTrue("Initial send was not attempted", connection.firstAttempt.await(5, TimeUnit.SECONDS));
      assertEquals(1, connection.sendCount.get());

      connection.writable();
      assertTrue("Writable notification did not resume send", connection.sent.await(5, TimeUnit.SECONDS));
      assertSame(first, connection.lastBuffer);

      // Only one send may be pending. Another notification cannot submit the
      // second buffer until the first callback releases ownership.
      connection.writable();
      assertEquals("A second buffer was submitted before completion", 2, connection.sendCount.get());

      // Completing the first send frees the single in-flight slot; secondSent counts accepted
      // sends only, so it opens when the second buffer is accepted.
      connection.complete();
      awaitReleased(first);
      assertTrue("Second buffer was not submitted after completion",
          connection.secondSent.await(5, TimeUnit.SECONDS));
      assertSame(second, connection.lastBuffer);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Backlogged channels must be served round-robin rather than one channel monopolizing the provider.
   */
  public void testFairRotationAcrossBackloggedChannels() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);

    try
    {
      IChannel firstChannel = connector.openInverse((short)-7);
      IChannel secondChannel = connector.openInverse((short)-8);
      // Two buffers go to -7 before one goes to -8; after the first -7 send completes, the
      // scheduler must pick -8 rather than the second -7 buffer.
      IBuffer first = enqueue(connector, firstChannel);
      enqueue(connector, firstChannel);
      IBuffer second = enqueue(connector, secondChannel);

      assertTrue("First channel was not submitted", connection.sent.await(5, TimeUnit.SECONDS));
      assertSame(first, connection.lastBuffer);
      connection.complete();

      assertTrue("Round-robin scheduler did not select the second channel",
          connection.secondSent.await(5, TimeUnit.SECONDS));
      assertSame(second, connection.lastBuffer);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testChannelClosePreservesBorrowedBufferUntilCompletion() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);

    try
    {
      IChannel channel = connector.openInverse((short)-9);
      IBuffer buffer = enqueue(connector, channel);
      assertTrue("Channel send was not submitted (state=" + connector.getState() + ", sendCount="
          + connection.sendCount.get() + ", scheduled=" + connector.getScheduler().select() + ")",
          connection.sent.await(5, TimeUnit.SECONDS));

      // Closing the channel while its buffer is parked in the provider must not release it;
      // ownership comes back only with the completion below.
      channel.close();
      assertFalse("Channel close released a buffer still borrowed by the provider", isReleased(buffer));

      connection.complete();
      awaitReleased(buffer);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testSendFailureAbortsAndReleasesBuffer() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);
    IBuffer buffer = enqueue(connector, connector.getControlChannel());

    try
    {
      assertTrue("Failed send was not submitted (count=" + connection.sendCount.get() + ", active="
          + connector.isActive() + ", state=" + connector.getState() + ")", connection.sent.await(5, TimeUnit.SECONDS));
      // fail removes the parked callback from the pending queue before failing it, so the buffer
      // can be settled only through this failure, which the test expects to be fatal.
      connection.fail(new IllegalStateException("send failed"));

      // A provider-reported send failure is a terminal connection failure.
      awaitInactive(connector);
      assertTrue(connection.aborted);
      awaitReleased(buffer);
      assertReleased(buffer);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /** Old-generation callbacks must complete automatic deactivation even when provider shutdown throws. */
  public void testAbortFailureStillDeactivatesAndAllowsReactivation() throws Exception
  {
    MemoryConnection failedConnection = new MemoryConnection();
    // Deferred abort completions keep the parked send unsettled across abort, and abortFailure
    // makes abort itself throw.
    failedConnection.deferAbortCompletions = true;
    RuntimeException abortFailure = new IllegalStateException("controlled abort failure");
    failedConnection.abortFailure = abortFailure;

    TestConnector connector = new TestConnector();
    // A zero timeout sends shutdown straight to abort.
    connector.setGracefulCloseTimeout(0);
    CountingBufferProvider bufferProvider = new CountingBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.getConfig().setBufferProvider(bufferProvider);
    connector.setConnection(failedConnection);
    LifecycleUtil.activate(connector);

    IBuffer pending = enqueue(connector, connector.getControlChannel());
    // Only this buffer's returns to the provider are counted by the wrapper.
    bufferProvider.track(pending);
    RuntimeException transportFailure = new IllegalStateException("controlled transport failure");
    CountDownLatch received = new CountDownLatch(1);
    AtomicInteger receivedStorageReleaseCount = new AtomicInteger();

    try
    {
      assertTrue("Failed-generation send was not submitted", failedConnection.sent.await(5, TimeUnit.SECONDS));
      IChannel receiveChannel = connector.openInverse((short)-15);
      receiveChannel.setReceiveHandler(buffer -> {
        buffer.release();
        received.countDown();
      });

      // The next request() call throws once, so the first demand replenishment after the frame
      // below becomes the transport failure that ends this generation.
      failedConnection.requestFailure = transportFailure;
      ByteBuffer frame = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      frame.putShort((short)-15).putShort((short)1).put((byte)0x5a).flip();
      failedConnection.receive(frame, receivedStorageReleaseCount::incrementAndGet);

      assertTrue("Failed-generation receive was not dispatched", received.await(5, TimeUnit.SECONDS));
      awaitInactive(connector);

      assertEquals("Abort was not requested exactly once", 1, failedConnection.abortCount.get());
      assertEquals("Original transport failure was not preserved", "controlled transport failure",
          transportFailure.getMessage());
      // The abort exception must be attached as a suppressed exception of the original transport
      // failure, not replace it.
      assertEquals("Abort failure was not retained as a suppressed diagnostic", 1,
          transportFailure.getSuppressed().length);
      assertSame(abortFailure, transportFailure.getSuppressed()[0]);
      // The received storage must be released exactly once even when abort() itself fails.
      assertEquals("Received provider storage was not released exactly once", 1,
          receivedStorageReleaseCount.get());
      // Abort did not settle the parked send, so the buffer is still PUTTING and has not gone back
      // to the provider.
      assertEquals("A throwing abort released a provider-owned buffer prematurely", BufferState.PUTTING,
          pending.getState());
      assertEquals("A throwing abort released the pending send buffer", 0,
          bufferProvider.retainedBuffers.get());

      // A new connection on the same connector starts a replacement generation while the failed
      // one still owns its parked send.
      MemoryConnection replacement = new MemoryConnection();
      connector.setConnection(replacement);
      LifecycleUtil.activate(connector);
      connector.waitForConnection(5000);
      assertEquals(ConnectorState.CONNECTED, connector.getState());

      // A late completion from the failed provider must still release its buffer.
      failedConnection.complete();
      awaitReleased(pending);
      assertEquals("The late terminal callback did not release the send buffer exactly once", 1,
          bufferProvider.retainedBuffers.get());
      assertEquals("A late callback changed the replacement generation", LifecycleState.ACTIVE,
          connector.getLifecycleState());
      assertEquals(ConnectorState.CONNECTED, connector.getState());

      IBuffer replacementBuffer = enqueue(connector, connector.getControlChannel());
      assertTrue("Replacement-generation send was not submitted", replacement.sent.await(5, TimeUnit.SECONDS));
      replacement.complete();
      awaitReleased(replacementBuffer);
      assertEquals("The failed provider was aborted more than once", 1, failedConnection.abortCount.get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testThrowingSubmissionWithoutCallbackReleasesBufferOnceAndDeactivates() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // The provider blocks in send and then throws instead of accepting, so Net4j keeps ownership
    // and no callback for that buffer ever arrives.
    connection.blockSubmission = true;
    connection.throwBlockedSubmission = true;

    TestConnector connector = new TestConnector();
    CountingBufferProvider bufferProvider = new CountingBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.getConfig().setBufferProvider(bufferProvider);
    connector.setConnection(connection);
    LifecycleUtil.activate(connector);

    IChannel channel = connector.openInverse((short)-14);
    IBuffer buffer = enqueue(connector, channel);
    bufferProvider.track(buffer);

    try
    {
      assertTrue("Provider submission did not block", connection.submissionEntered.await(5, TimeUnit.SECONDS));
      connection.allowSubmission.countDown();
      assertTrue("Provider did not throw before accepting the buffer",
          connection.submissionOutcomeReady.await(5, TimeUnit.SECONDS));

      // The test expects a throwing send to be fatal: the connector deactivates and returns the
      // buffer itself, exactly once, with no callback recorded.
      awaitInactive(connector);
      awaitReleased(buffer);
      assertNull("A rejected throwing submission must not deliver a callback", connection.lastCallback);
      assertEquals("The buffer was not released exactly once", 1, bufferProvider.retainedBuffers.get());
      assertTrue(connection.aborted);
      assertFalse(connector.isActive());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testRemoteCloseGracefulCloseAndReactivationIgnoreOldCallbacks() throws Exception
  {
    MemoryConnection firstConnection = new MemoryConnection();
    TestConnector connector = activate(firstConnection);

    // A remote closed(null) ends the first generation without any local close request.
    firstConnection.closeRemotely(null);
    awaitInactive(connector);

    MemoryConnection secondConnection = new MemoryConnection();
    connector.setConnection(secondConnection);
    LifecycleUtil.activate(connector);
    connector.waitForConnection(5000);
    assertEquals(ConnectorState.CONNECTED, connector.getState());
    IChannel replacementChannel = connector.openInverse((short)-80);
    CountDownLatch replacementFrameReceived = new CountDownLatch(1);
    replacementChannel.setReceiveHandler(buffer -> {
      buffer.release();
      replacementFrameReceived.countDown();
    });
    secondConnection.receive(dataFrame((short)-80), () -> {
      // Provider-owned buffers use a no-op release action.
    });
    assertTrue("The replacement generation did not establish receive state",
        replacementFrameReceived.await(5, TimeUnit.SECONDS));
    // Taken after the replacement channel received a frame, so the count includes that channel's
    // receive queue.
    int replacementReceiveQueueCount = connector.getReceiveQueueCountForTest();

    // Old-generation callbacks must be ignored. A late closure callback
    // must not flush and abort the new active generation.
    firstConnection.listener.ready();
    firstConnection.listener.writable();
    firstConnection.listener.closed(new IllegalStateException("stale"));
    assertTrue(connector.isActive());
    assertEquals("An old terminal callback detached replacement-generation receive state",
        replacementReceiveQueueCount, connector.getReceiveQueueCountForTest());

    IBuffer pending = enqueue(connector, connector.getControlChannel());
    assertTrue("Queued message was not submitted", secondConnection.sent.await(5, TimeUnit.SECONDS));
    // closeGracefully must wait for the accepted send; the provider close is requested only after
    // complete() settles it.
    connector.closeGracefully();
    assertFalse("Provider close began before queued messages completed", secondConnection.gracefulCloseRequested);
    secondConnection.complete();
    awaitInactive(connector);
    assertTrue(secondConnection.gracefulCloseRequested);
    assertReleased(pending);
  }

  /** A provider may release its delivery storage after its terminal callback. */
  public void testLateOldTerminalCallbackCannotDetachReplacementReceiveState() throws Exception
  {
    MemoryConnection oldConnection = new MemoryConnection();
    TestConnector connector = activate(oldConnection);
    // A zero timeout keeps the later deactivation from waiting on a graceful close.
    connector.setGracefulCloseTimeout(0);
    // Saved so the terminal callback can still reach the first generation after the replacement
    // generation has started.
    MessageConnector.IMessageConnection.Listener oldListener = oldConnection.listener;
    CountDownLatch firstFrameEntered = new CountDownLatch(1);
    CountDownLatch resumeFirstFrame = new CountDownLatch(1);
    IChannel oldChannel = connector.openInverse((short)-81);
    // The handler parks until resumeFirstFrame, so the old generation has a delivery still running
    // when the second frame and the terminal callback arrive.
    oldChannel.setReceiveHandler(buffer -> {
      try
      {
        firstFrameEntered.countDown();
        if (!resumeFirstFrame.await(5, TimeUnit.SECONDS))
        {
          throw new AssertionError("The first receive handler did not resume");
        }
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
        throw new AssertionError(ex);
      }
      finally
      {
        buffer.release();
      }
    });
    oldConnection.receive(dataFrame((short)-81), () -> {
      // Provider-owned buffers use a no-op release action.
    });
    assertTrue("The first old-generation frame did not enter its handler",
        firstFrameEntered.await(5, TimeUnit.SECONDS));

    // A second old-generation frame with a blocked delivery-storage release
    // keeps the old generation busy while its terminal callback arrives.
    CountDownLatch oldCleanupPaused = new CountDownLatch(1);
    CountDownLatch resumeOldCleanup = new CountDownLatch(1);
    // This frame's release action blocks, which holds the old terminal callback inside its
    // receive-buffer cleanup.
    oldConnection.receive(dataFrame((short)-81), () -> {
      oldCleanupPaused.countDown();
      try
      {
        if (!resumeOldCleanup.await(5, TimeUnit.SECONDS))
        {
          throw new AssertionError("The old receive-buffer release did not resume");
        }
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
        throw new AssertionError(ex);
      }
    });

    AtomicReference<Throwable> callbackFailure = new AtomicReference<Throwable>();
    // The terminal callback runs on its own thread because its cleanup blocks in the release
    // action above until the test lets it go.
    Thread oldTerminal = new Thread(() -> {
      try
      {
        oldListener.closed(new IllegalStateException("old generation closed"));
      }
      catch (Throwable ex)
      {
        callbackFailure.set(ex);
      }
    }, "Old-generation terminal callback");
    oldTerminal.start();

    try
    {
      assertTrue("Old terminal processing did not reach receive-buffer cleanup",
          oldCleanupPaused.await(5, TimeUnit.SECONDS));
      // Deactivation and reactivation happen while the old terminal callback is still inside its
      // cleanup.
      LifecycleUtil.deactivate(connector);

      MemoryConnection replacement = new MemoryConnection();
      connector.setConnection(replacement);
      LifecycleUtil.activate(connector);
      connector.waitForConnection(5000);
      IChannel replacementChannel = connector.openInverse((short)-82);
      CountDownLatch replacementFrameReceived = new CountDownLatch(1);
      replacementChannel.setReceiveHandler(buffer -> {
        buffer.release();
        replacementFrameReceived.countDown();
      });
      replacement.receive(dataFrame((short)-82), () -> {
        // Provider-owned delivery storage uses a no-op release action here.
      });
      assertTrue("Replacement generation did not install receive state",
          replacementFrameReceived.await(5, TimeUnit.SECONDS));
      int receiveQueueCount = connector.getReceiveQueueCountForTest();

      // Only now does the old cleanup resume; it must leave the replacement generation active with
      // its receive queues intact.
      resumeOldCleanup.countDown();
      oldTerminal.join(5000);
      assertFalse("Old terminal callback did not finish", oldTerminal.isAlive());
      assertNull(callbackFailure.get());
      assertTrue("Old terminal callback deactivated the replacement generation", connector.isActive());
      assertEquals("Old terminal callback detached replacement receive queues", receiveQueueCount,
          connector.getReceiveQueueCountForTest());
    }
    finally
    {
      // Release the latches so teardown stays bounded if an assertion fails first.
      resumeFirstFrame.countDown();
      resumeOldCleanup.countDown();
      oldTerminal.join(5000);
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testFailureDuringActivationCleansUpAndAllowsNewConnection() throws Exception
  {
    MemoryConnection failedConnection = new MemoryConnection();
    // start() reports closed with this exception instead of ready, so activation must fail, abort
    // the provider and leave the connector INACTIVE.
    failedConnection.closeDuringStart = new IllegalStateException("activation failed");

    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.setConnection(failedConnection);

    try
    {
      LifecycleUtil.activate(connector);
      fail("Activation succeeded after the provider closed during start");
    }
    catch (RuntimeException expected)
    {
      assertFalse(connector.isActive());
      assertEquals(LifecycleState.INACTIVE, connector.getLifecycleState());
      assertTrue(failedConnection.aborted);
    }

    // The same connector must accept a new connection and reach CONNECTED after the failed
    // activation.
    MemoryConnection replacement = new MemoryConnection();
    connector.setConnection(replacement);
    LifecycleUtil.activate(connector);
    connector.waitForConnection(5000);
    assertEquals(ConnectorState.CONNECTED, connector.getState());
    LifecycleUtil.deactivate(connector);
  }

  /** A stale provider start cannot let its normal return complete a newer activation attempt. */
  public void testCancelledStartReturnCannotCompleteNewerActivation() throws Exception
  {
    MemoryConnection oldConnection = new MemoryConnection();
    // blockStart parks start() until allowStart opens; with autoReadyOnStart off, ready is only
    // sent by the test.
    oldConnection.blockStart = true;
    oldConnection.autoReadyOnStart = false;

    TestConnector connector = new TestConnector();
    connector.setGracefulCloseTimeout(0);
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.setConnection(oldConnection);

    AtomicReference<Throwable> oldActivationFailure = new AtomicReference<Throwable>();
    Thread oldActivation = new Thread(() -> activateAndCapture(connector, oldActivationFailure),
        "old-message-activation");
    oldActivation.start();

    MemoryConnection newConnection = new MemoryConnection();
    newConnection.blockStart = true;
    newConnection.autoReadyOnStart = false;
    Thread newActivation = null;
    AtomicReference<Throwable> newActivationFailure = new AtomicReference<Throwable>();

    try
    {
      assertTrue("Old provider start did not block", oldConnection.startEntered.await(5, TimeUnit.SECONDS));
      // Deactivating while the old start is blocked cancels that attempt; the new attempt below
      // must not be affected by what the old start later does.
      LifecycleUtil.deactivate(connector);

      connector.setConnection(newConnection);
      newActivation = new Thread(() -> activateAndCapture(connector, newActivationFailure),
          "new-message-activation");
      newActivation.start();
      assertTrue("New provider start did not block", newConnection.startEntered.await(5, TimeUnit.SECONDS));

      // The old start returns only after the new attempt is blocked in its own start; it must
      // return without error and its provider must be aborted.
      oldConnection.allowStart.countDown();
      oldActivation.join(TimeUnit.SECONDS.toMillis(5));
      assertFalse("Old activation did not return", oldActivation.isAlive());
      assertNull(oldActivationFailure.get());
      assertTrue(oldConnection.aborted);

      // Ready callbacks arriving while the newer start is still blocked must not
      // complete the newer activation attempt.
      oldConnection.listener.ready();
      newConnection.listener.ready();
      assertEquals("The old start return completed activation B", LifecycleState.ACTIVATING,
          connector.getLifecycleState());

      // The test expects the ready sent during the blocked new start to take effect once start
      // returns, so waitForConnection then sees CONNECTED.
      newConnection.allowStart.countDown();
      newActivation.join(TimeUnit.SECONDS.toMillis(5));
      assertFalse("New activation did not return", newActivation.isAlive());
      assertNull(newActivationFailure.get());
      connector.waitForConnection(5000);
      assertEquals(LifecycleState.ACTIVE, connector.getLifecycleState());
      assertEquals(ConnectorState.CONNECTED, connector.getState());
      assertTrue(newConnection.requested.get() > 0);
    }
    finally
    {
      oldConnection.allowStart.countDown();
      newConnection.allowStart.countDown();
      oldActivation.join(TimeUnit.SECONDS.toMillis(5));
      if (newActivation != null)
      {
        newActivation.join(TimeUnit.SECONDS.toMillis(5));
      }
      LifecycleUtil.deactivate(connector);
    }

    // The final deactivation must have aborted the second provider too.
    assertTrue(newConnection.aborted);
  }

  /** A provider-specific obsolete start exception must not damage the current attempt. */
  public void testCancelledStartExceptionCannotFailNewerActivation() throws Exception
  {
    MemoryConnection oldConnection = new MemoryConnection();
    oldConnection.blockStart = true;
    oldConnection.autoReadyOnStart = false;
    // The old start throws once unblocked, an exception from an attempt that was already
    // cancelled.
    oldConnection.startFailure = new IllegalStateException("obsolete start failure");

    TestConnector connector = new TestConnector();
    connector.setGracefulCloseTimeout(0);
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.setConnection(oldConnection);

    AtomicReference<Throwable> oldActivationFailure = new AtomicReference<Throwable>();
    Thread oldActivation = new Thread(() -> activateAndCapture(connector, oldActivationFailure),
        "old-message-activation");
    oldActivation.start();

    MemoryConnection newConnection = new MemoryConnection();
    newConnection.blockStart = true;
    newConnection.autoReadyOnStart = false;
    Thread newActivation = null;
    AtomicReference<Throwable> newActivationFailure = new AtomicReference<Throwable>();

    try
    {
      assertTrue("Old provider start did not block", oldConnection.startEntered.await(5, TimeUnit.SECONDS));
      LifecycleUtil.deactivate(connector);

      connector.setConnection(newConnection);
      newActivation = new Thread(() -> activateAndCapture(connector, newActivationFailure),
          "new-message-activation");
      newActivation.start();
      assertTrue("New provider start did not block", newConnection.startEntered.await(5, TimeUnit.SECONDS));

      oldConnection.allowStart.countDown();
      oldActivation.join(TimeUnit.SECONDS.toMillis(5));
      assertFalse("Old activation did not return", oldActivation.isAlive());
      // The exception still reaches the old activate call, but must leave the new attempt in
      // ACTIVATING.
      assertNotNull("The controlled obsolete exception was not propagated", oldActivationFailure.get());
      assertTrue(oldConnection.aborted);
      assertEquals("The obsolete exception changed the new lifecycle attempt", LifecycleState.ACTIVATING,
          connector.getLifecycleState());

      oldConnection.listener.ready();
      assertEquals("A stale ready callback changed the new lifecycle attempt", LifecycleState.ACTIVATING,
          connector.getLifecycleState());
      // A repeated activate while the new attempt is pending must not start the provider again, so
      // startCalls stays at 1.
      LifecycleUtil.activate(connector);
      assertEquals("Repeated activation entered while B owned the pending attempt", 1, newConnection.startCalls.get());

      newConnection.allowStart.countDown();
      newActivation.join(TimeUnit.SECONDS.toMillis(5));
      assertFalse("New activation did not return", newActivation.isAlive());
      assertNull(newActivationFailure.get());
      // Here ready comes after start has returned, the opposite order to the previous test.
      newConnection.listener.ready();
      connector.waitForConnection(5000);
      assertEquals(LifecycleState.ACTIVE, connector.getLifecycleState());
      assertEquals(ConnectorState.CONNECTED, connector.getState());

      // A third generation shows the connector is still reusable after this sequence.
      LifecycleUtil.deactivate(connector);
      MemoryConnection thirdConnection = new MemoryConnection();
      connector.setConnection(thirdConnection);
      LifecycleUtil.activate(connector);
      connector.waitForConnection(5000);
      assertEquals(LifecycleState.ACTIVE, connector.getLifecycleState());
      LifecycleUtil.deactivate(connector);
    }
    finally
    {
      oldConnection.allowStart.countDown();
      newConnection.allowStart.countDown();
      oldActivation.join(TimeUnit.SECONDS.toMillis(5));
      if (newActivation != null)
      {
        newActivation.join(TimeUnit.SECONDS.toMillis(5));
      }
      LifecycleUtil.deactivate(connector);
    }

    assertTrue(newConnection.aborted);
  }

  /** An immediate completion releases its buffer; deactivation leaves pending buffers to their callbacks. */
  public void testImmediateCompletionAndDeferredShutdownOwnership() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // With completeImmediately the callback completes inside send(), so the buffer's outcome is
    // known before send returns.
    connection.completeImmediately = true;
    TestConnector connector = activate(connection);

    try
    {
      IBuffer buffer = enqueue(connector, connector.getControlChannel());
      assertTrue("Immediate send was not submitted", connection.sent.await(5, TimeUnit.SECONDS));
      awaitReleased(buffer);
      assertReleased(buffer);
      connection.completeImmediately = false;
      // From here accepted sends stay parked and abort leaves them parked, so the pending buffer
      // outlives deactivation.
      connection.deferAbortCompletions = true;

      IBuffer pending = enqueue(connector, connector.getControlChannel());
      // secondPendingSend opens because this is the second counted send and it was parked.
      assertTrue("Pending send was not recorded", connection.secondPendingSend.await(5, TimeUnit.SECONDS));
      LifecycleUtil.deactivate(connector);

      assertTrue("Abort was not requested", connection.aborted);
      assertFalse("Borrowed buffer was released before its terminal callback", isReleased(pending));

      connection.complete();
      awaitReleased(pending);
      assertReleased(pending);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testClosedChannelLateFailureAfterConnectorShutdown() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // The channel and the connector are both gone when the provider finally fails the parked send;
    // that late failure must still return the buffer.
    connection.deferAbortCompletions = true;
    TestConnector connector = activate(connection);
    IChannel channel = connector.openInverse((short)-12);

    IBuffer buffer = enqueue(connector, channel);
    assertTrue("Channel send was not submitted", connection.sent.await(5, TimeUnit.SECONDS));
    channel.close();
    LifecycleUtil.deactivate(connector);
    assertFalse("Closed channel released storage still borrowed by the provider", isReleased(buffer));

    connection.fail(new IllegalStateException("cancelled"));
    awaitReleased(buffer);
    assertReleased(buffer);
  }

  public void testSubmissionAndShutdownPreserveOwnershipUntilOutcome() throws Exception
  {
    // Scenario 0 rejects after the block, scenario 1 accepts and parks the send, scenario 2 fails
    // the callback inside send and then returns true.
    for (int scenario = 0; scenario < 3; ++scenario)
    {
      boolean reject = scenario == 0;
      MemoryConnection connection = new MemoryConnection();
      connection.blockSubmission = true;
      connection.rejectBlockedSubmission = reject;
      connection.completeBlockedSubmission = scenario == 2;
      connection.deferAbortCompletions = true;
      TestConnector connector = activate(connection);
      IBuffer buffer = enqueue(connector, connector.getControlChannel());

      assertTrue("Provider submission did not block", connection.submissionEntered.await(5, TimeUnit.SECONDS));
      // Deactivation happens while send() is still blocked in the provider, before any callback
      // has been supplied.
      LifecycleUtil.deactivate(connector);

      // Shutdown may happen while send() is still on the call stack. The callback
      // has not supplied a SendCallback, so ownership must remain with Net4j.
      assertFalse("Shutdown released a buffer while send() was in progress", isReleased(buffer));
      connection.allowSubmission.countDown();

      // A rejected buffer was never accepted, so Net4j takes it back once send returns false.
      if (reject)
      {
        awaitReleased(buffer);
      }
      else
      {
        assertTrue("Accepted submission was not recorded", connection.sent.await(5, TimeUnit.SECONDS));
        if (!connection.completeBlockedSubmission)
        {
          assertFalse("Accepted buffer was released before completion", isReleased(buffer));
          connection.complete();
        }

        awaitReleased(buffer);
      }

      assertReleased(buffer);
    }
  }

  /** Provider callbacks and queue notifications must not invoke send() concurrently. */
  public void testPumpNotificationsDoNotSubmitConcurrently() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    connection.blockSubmission = true;
    TestConnector connector = activate(connection);

    try
    {
      IBuffer first = enqueue(connector, connector.getControlChannel());
      IBuffer second = enqueue(connector, connector.getControlChannel());
      assertTrue("First send did not enter provider", connection.submissionEntered.await(5, TimeUnit.SECONDS));

      // The caller thread is blocked in the first send(). A writable/control
      // notification must coalesce into pump work instead of entering send().
      connection.writable();
      // first is still inside the blocked send, so it must be neither duplicated by a second send
      // nor released.
      assertEquals("A second submission began while the first was active", 1, connection.sendCount.get());
      assertFalse("A rejected send was reported as successful", isReleased(first));
      // Unblocking lets the first send be accepted; the second buffer must wait until that send
      // completes.
      connection.allowSubmission.countDown();

      assertTrue("First send was not accepted", connection.sent.await(5, TimeUnit.SECONDS));
      connection.complete();
      awaitReleased(first);
      assertTrue("Second buffer was not submitted after completion",
          connection.secondSent.await(5, TimeUnit.SECONDS));
      assertSame(second, connection.lastBuffer);
    }
    finally
    {
      connection.allowSubmission.countDown();
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Deferred abort completions keep the old buffer parked across the reconnect, so its late
   * completion arrives while the new generation holds its own parked buffer.
   */
  public void testOldGenerationCompletionOnlyCleansItsOwnBuffer() throws Exception
  {
    MemoryConnection oldConnection = new MemoryConnection();
    oldConnection.deferAbortCompletions = true;
    TestConnector connector = activate(oldConnection);
    IBuffer oldBuffer = enqueue(connector, connector.getControlChannel());
    assertTrue("Old connection did not accept a send", oldConnection.sent.await(5, TimeUnit.SECONDS));

    LifecycleUtil.deactivate(connector);
    MemoryConnection newConnection = new MemoryConnection();
    connector.setConnection(newConnection);
    LifecycleUtil.activate(connector);
    connector.waitForConnection(5000);
    assertEquals(ConnectorState.CONNECTED, connector.getState());

    IBuffer newBuffer = enqueue(connector, connector.getControlChannel());
    assertTrue("New connection was affected by an old callback (state=" + connector.getState()
        + ", sendCount=" + newConnection.sendCount.get() + ", selected=" + connector.getScheduler().select() + ")",
        newConnection.sent.await(5, TimeUnit.SECONDS));
    assertFalse("New connection buffer was released by the old callback", isReleased(newBuffer));

    // The old provider's late completion must release only the old buffer; the new buffer stays
    // with the new provider until its own completion.
    oldConnection.complete();
    awaitReleased(oldBuffer);
    assertFalse("Old callback altered new generation ownership", isReleased(newBuffer));
    newConnection.complete();
    awaitReleased(newBuffer);
    LifecycleUtil.deactivate(connector);
  }

  /** A delayed old provider submission result belongs only to its own reconnect generation. */
  public void testOldBlockedSubmissionResultsDoNotAffectNewGeneration() throws Exception
  {
    for (int scenario = 0; scenario < 2; ++scenario)
    {
      // Scenario 0 rejects the blocked old submission, scenario 1 throws from it; in both the
      // result arrives after a new generation is active.
      boolean throwFromSubmission = scenario == 1;
      MemoryConnection oldConnection = new MemoryConnection();
      oldConnection.blockSubmission = true;
      oldConnection.rejectBlockedSubmission = !throwFromSubmission;
      oldConnection.throwBlockedSubmission = throwFromSubmission;
      oldConnection.deferAbortCompletions = true;
      TestConnector connector = activate(oldConnection);

      try
      {
        IBuffer oldBuffer = enqueue(connector, connector.getControlChannel());
        assertTrue(
            "Old provider submission did not block (scenario=" + scenario + ", state=" + connector.getState()
                + ", active=" + connector.isActive() + ", sendCount=" + oldConnection.sendCount.get()
                + ", scheduled=" + connector.getScheduler().isEmpty() + ")",
            oldConnection.submissionEntered.await(5, TimeUnit.SECONDS));

        LifecycleUtil.deactivate(connector);
        MemoryConnection newConnection = new MemoryConnection();
        connector.setConnection(newConnection);
        LifecycleUtil.activate(connector);
        connector.waitForConnection(5000);
        assertEquals(ConnectorState.CONNECTED, connector.getState());

        oldConnection.allowSubmission.countDown();
        // Only the throwing path opens submissionOutcomeReady, so waiting on it makes sure the old
        // send has finished before the new one is checked.
        if (throwFromSubmission)
        {
          assertTrue("Old provider did not record its ambiguous submission",
              oldConnection.submissionOutcomeReady.await(5, TimeUnit.SECONDS));
        }

        IBuffer newBuffer = enqueue(connector, connector.getControlChannel());
        assertTrue("Obsolete submission result blocked the new provider", newConnection.sent.await(5, TimeUnit.SECONDS));
        assertSame(newBuffer, newConnection.lastBuffer);
        assertTrue("New connector generation was deactivated by an old submission result", connector.isActive());

        // The obsolete result must still return the old buffer to Net4j.
        awaitReleased(oldBuffer);
        newConnection.complete();
        awaitReleased(newBuffer);
      }
      finally
      {
        oldConnection.allowSubmission.countDown();
        LifecycleUtil.deactivate(connector);
      }
    }
  }

  /** A delayed old rejection cannot erase a writable wakeup received by the new generation. */
  public void testStaleSubmissionCannotClearWritableNotificationOfNewGeneration() throws Exception
  {
    MemoryConnection oldConnection = new MemoryConnection();
    oldConnection.blockSubmission = true;
    oldConnection.rejectBlockedSubmission = true;
    TestConnector connector = activate(oldConnection);
    MemoryConnection newConnection = new MemoryConnection();
    newConnection.blockSubmission = true;
    newConnection.rejectBlockedSubmission = true;

    try
    {
      IBuffer oldBuffer = enqueue(connector, connector.getControlChannel());
      assertTrue("Old provider submission did not block", oldConnection.submissionEntered.await(5, TimeUnit.SECONDS));
      LifecycleUtil.deactivate(connector);
      connector.setConnection(newConnection);
      LifecycleUtil.activate(connector);
      connector.waitForConnection(5000);

      IBuffer newBuffer = enqueue(connector, connector.getControlChannel());
      assertTrue("New provider submission did not block", newConnection.submissionEntered.await(5, TimeUnit.SECONDS));

      // Leave the new submission blocked in send() and signal writable, then let
      // the older rejection return. It must not consume the new notification.
      newConnection.listener.writable();
      oldConnection.allowSubmission.countDown();
      awaitReleased(oldBuffer);

      // The first new call still returns false once unblocked; clearing blockSubmission lets the
      // retry take the accepting path.
      newConnection.blockSubmission = false;
      newConnection.allowSubmission.countDown();
      assertTrue("New submission did not resume after its writable notification",
          newConnection.sent.await(5, TimeUnit.SECONDS));
      assertSame(newBuffer, newConnection.lastBuffer);
      // Two attempts: the rejected one and the retry that the writable notification triggered.
      assertEquals("The rejected new submission should be retried exactly once", 2, newConnection.sendCount.get());
      newConnection.complete();
      awaitReleased(newBuffer);
    }
    finally
    {
      oldConnection.allowSubmission.countDown();
      newConnection.allowSubmission.countDown();
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * A blocked CONNECTED listener must not delay a concurrent deactivation or the following reactivation.
   */
  public void testConnectedCallbackDoesNotBlockConcurrentDeactivationOrReactivation() throws Exception
  {
    MemoryConnection firstConnection = new MemoryConnection();
    TestConnector connector = new TestConnector();
    connector.setGracefulCloseTimeout(0);
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.setConnection(firstConnection);

    CountDownLatch firstConnectedEvent = new CountDownLatch(1);
    CountDownLatch allowFirstConnectedEvent = new CountDownLatch(1);
    AtomicInteger connectedEvents = new AtomicInteger();
    // Blocks the first CONNECTED event inside its listener; later CONNECTED events pass through.
    IListener connectedListener = event -> {
      if (event instanceof IConnectorStateEvent
          && ((IConnectorStateEvent)event).getNewState() == ConnectorState.CONNECTED)
      {
        if (connectedEvents.incrementAndGet() == 1)
        {
          firstConnectedEvent.countDown();
          try
          {
            allowFirstConnectedEvent.await();
          }
          catch (InterruptedException ex)
          {
            Thread.currentThread().interrupt();
            throw new AssertionError(ex);
          }
        }
      }
    };
    connector.addListener(connectedListener);

    final AtomicReference<Throwable> deactivationFailure = new AtomicReference<Throwable>();
    final CountDownLatch deactivationFinished = new CountDownLatch(1);
    Thread deactivation = new Thread(() -> {
      try
      {
        LifecycleUtil.deactivate(connector);
      }
      catch (Throwable ex)
      {
        deactivationFailure.set(ex);
      }
      finally
      {
        deactivationFinished.countDown();
      }
    }, "MessageConnectorTest concurrent deactivation");

    try
    {
      LifecycleUtil.activate(connector);
      connector.waitForConnection(5000);
      assertTrue("CONNECTED event did not enter its callback", firstConnectedEvent.await(5, TimeUnit.SECONDS));
      // Deactivation starts while the listener still blocks; it must finish within 5 seconds
      // regardless.
      deactivation.start();
      assertTrue("Concurrent deactivation waited for a CONNECTED listener to return",
          deactivationFinished.await(5, TimeUnit.SECONDS));
      assertNull(deactivationFailure.get());
      assertEquals(1, firstConnection.abortCount.get());

      // Install the next generation while the first CONNECTED callback is still blocked.
      MemoryConnection replacement = new MemoryConnection();
      connector.setConnection(replacement);
      LifecycleUtil.activate(connector);
      connector.waitForConnection(5000);
      assertEquals(ConnectorState.CONNECTED, connector.getState());
      // Releasing the old listener after the replacement is connected checks that the finishing
      // old notification leaves the new generation working.
      allowFirstConnectedEvent.countDown();

      IBuffer buffer = enqueue(connector, connector.getControlChannel());
      assertTrue("The replacement generation was stranded by the old completion callback",
          replacement.sent.await(5, TimeUnit.SECONDS));
      assertSame(buffer, replacement.lastBuffer);
      // One CONNECTED per activation; the stale notification must not publish a third.
      assertEquals("Only the two real activation generations may publish CONNECTED", 2, connectedEvents.get());
      replacement.complete();
      awaitReleased(buffer);
    }
    finally
    {
      allowFirstConnectedEvent.countDown();
      if (deactivation.isAlive())
      {
        deactivation.join(5000);
      }

      LifecycleUtil.deactivate(connector);
    }
  }

  /** Interrupting a lifecycle owner must not skip provider shutdown or child deactivation. */
  public void testInterruptedDeactivationStillCleansTransportAndChannels() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);
    connector.setGracefulCloseTimeout(0);

    try
    {
      IChannel channel = connector.openInverse((short)-42);
      // With the interrupt flag already set, any blocking wait inside deactivate sees an interrupt
      // at once; transport and channels must still be cleaned up.
      Thread.currentThread().interrupt();
      try
      {
        LifecycleUtil.deactivate(connector);
      }
      finally
      {
        // Clear the interrupt so that it does not leak into later test methods.
        Thread.interrupted();
      }

      assertFalse(connector.isActive());
      assertEquals(ConnectorState.DISCONNECTED, connector.getState());
      assertEquals("Interrupted deactivation did not abort the transport", 1, connection.abortCount.get());
      assertFalse("Channel remained active after interrupted deactivation", LifecycleUtil.isActive(channel));
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /** A lifecycle thread can re-enter deactivation from its own CONNECTED listener. */
  public void testReentrantDeactivationFromConnectedCallbackCompletes() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = new TestConnector();
    connector.setGracefulCloseTimeout(0);
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.setConnection(connection);
    CountDownLatch deactivated = new CountDownLatch(1);
    AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
    // The listener calls deactivate from inside the CONNECTED notification; the call must complete
    // rather than wait on the activation that is still publishing.
    IListener listener = event -> {
      if (event instanceof IConnectorStateEvent
          && ((IConnectorStateEvent)event).getNewState() == ConnectorState.CONNECTED)
      {
        try
        {
          LifecycleUtil.deactivate(connector);
        }
        catch (Throwable ex)
        {
          failure.set(ex);
        }
        finally
        {
          deactivated.countDown();
        }
      }
    };
    connector.addListener(listener);

    try
    {
      LifecycleUtil.activate(connector);
      assertTrue("Reentrant deactivation from CONNECTED callback did not finish",
          deactivated.await(5, TimeUnit.SECONDS));
      assertNull(failure.get());
      assertFalse(connector.isActive());
      assertEquals(ConnectorState.DISCONNECTED, connector.getState());
      assertEquals(1, connection.abortCount.get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testCompletionBeforeSubmissionReturnDuringShutdownAndChannelClose() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    connection.blockSubmission = true;
    // The provider fails the callback before send returns true, so the terminal outcome comes
    // first while the channel is closed and the connector shut down.
    connection.completeBlockedSubmission = true;
    TestConnector connector = activate(connection);
    IChannel channel = connector.openInverse((short)-13);
    IBuffer buffer = enqueue(connector, channel);
    assertTrue("Provider submission did not block", connection.submissionEntered.await(5, TimeUnit.SECONDS));

    // Close the channel and shut down the connector while send() is still blocked.
    // The provider reports the terminal callback before send() returns.
    channel.close();
    LifecycleUtil.deactivate(connector);
    assertFalse("Buffer was released before provider completion", isReleased(buffer));
    connection.allowSubmission.countDown();
    assertTrue("Accepted submission did not return", connection.sent.await(5, TimeUnit.SECONDS));
    awaitReleased(buffer);
    assertReleased(buffer);
  }

  /** A configured negotiator gates activation on its outcome. */
  public void testConfiguredNegotiatorSuccessAndFailure() throws Exception
  {
    TestConnector successful = new TestConnector();
    successful.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    successful.setConnection(new MemoryConnection());
    // Both negotiators finish in their START step: this one reaches SUCCESS and connects; the
    // second reaches FAILURE and waitForConnection throws a ConnectorException with a cause.
    successful.getConfig().setNegotiator(createNegotiator(true));
    LifecycleUtil.activate(successful);
    successful.waitForConnection(5000);
    assertEquals(ConnectorState.CONNECTED, successful.getState());
    LifecycleUtil.deactivate(successful);

    TestConnector failed = new TestConnector();
    failed.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    failed.setConnection(new MemoryConnection());
    failed.getConfig().setNegotiator(createNegotiator(false));
    LifecycleUtil.activate(failed);
    try
    {
      failed.waitForConnection(5000);
      fail("Failed negotiation reported a connected state");
    }
    catch (ConnectorException expected)
    {
      assertNotNull(expected.getCause());
    }
    finally
    {
      LifecycleUtil.deactivate(failed);
    }
  }

  /**
   * Negotiation control buffers must be sent while activation is deferred, and application buffers queued during
   * negotiation must be sent once activation completes.
   */
  public void testNegotiationControlSendDuringDeferredActivationAndPendingApplicationBuffer() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.setConnection(connection);
    // The deferred negotiator sends one challenge and then waits for a peer buffer, so the
    // connector stays NEGOTIATING until negotiationFrame is received.
    connector.getConfig().setNegotiator(createDeferredNegotiator());
    CountDownLatch negotiating = new CountDownLatch(1);
    IListener stateListener = event -> {
      if (event instanceof IConnectorStateEvent
          && ((IConnectorStateEvent)event).getNewState() == ConnectorState.NEGOTIATING)
      {
        negotiating.countDown();
      }
    };
    connector.addListener(stateListener);

    try
    {
      LifecycleUtil.activate(connector);
      assertTrue("Control HELLO did not advance to authentication negotiation",
          negotiating.await(5, TimeUnit.SECONDS));
      assertEquals(ConnectorState.NEGOTIATING, connector.getState());

      assertFalse(connector.isActive());
      assertTrue("Negotiation control buffer was not submitted during deferred activation",
          connection.firstAttempt.await(5, TimeUnit.SECONDS));
      assertTrue("Negotiation control buffer did not enter provider ownership",
          connection.firstPendingSend.await(5, TimeUnit.SECONDS));
      IBuffer challenge = connection.lastBuffer;
      // The challenge goes out on channel 0 while activation is still deferred.
      assertEquals((short)0, challenge.getChannelID());

      // Complete the challenge send so that the provider is free again.
      connection.complete();
      awaitReleased(challenge);

      IChannel applicationChannel = connector.openInverse((short)-30);
      IBuffer applicationBuffer = enqueue(connector, applicationChannel);
      // A 200 ms wait shows the application buffer is held rather than sent; secondSent would open
      // on the second accepted send.
      assertFalse("Application traffic was submitted before negotiation completed",
          connection.secondSent.await(200, TimeUnit.MILLISECONDS));
      assertFalse("Pending application buffer was released during negotiation", isReleased(applicationBuffer));

      // The reply moves the negotiator to SUCCESS, after which activation completes and the held
      // buffer is sent.
      connection.receive(negotiationFrame(), () -> {
        // Provider-owned buffers use a no-op release action.
      });
      connector.waitForConnection(5000);
      assertTrue(connector.isActive());
      assertTrue("Pending application traffic did not resume after activation",
          connection.secondPendingSend.await(5, TimeUnit.SECONDS));
      assertSame(applicationBuffer, connection.lastBuffer);
      connection.complete();
      awaitReleased(applicationBuffer);
    }
    finally
    {
      connector.removeListener(stateListener);
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testReceiveLeaseAndDemandReplenishment() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);
    final AtomicReference<IBuffer> delivered = new AtomicReference<IBuffer>();
    final CountDownLatch handled = new CountDownLatch(1);

    try
    {
      IChannel channel = connector.openInverse((short)-5);
      // The second release call must be ignored, so the provider sees exactly one release.
      channel.setReceiveHandler(buffer -> {
        delivered.set(buffer);
        // Duplicate calls must remain no-ops after the frame lease is returned.
        buffer.release();
        buffer.release();
        handled.countDown();
      });

      // Initial demand is one message. Channel registration must not consume it.
      assertEquals(1, connection.requested.get());

      AtomicInteger released = new AtomicInteger();
      ByteBuffer frame = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      frame.putShort((short)-5).putShort((short)1).put((byte)0x5a).flip();
      connection.receive(frame, released::incrementAndGet);

      assertTrue("Frame was not dispatched", handled.await(5, TimeUnit.SECONDS));
      assertNotNull(delivered.get());
      assertEquals(1, released.get());
      // The dispatched frame re-establishes demand for the next frame.
      awaitRequests(connection, 2);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }

    // After deactivation a late frame must be released at once and must not raise demand, which
    // stays at 2.
    AtomicInteger lateRelease = new AtomicInteger();
    connection.receive(ByteBuffer.allocate(4), lateRelease::incrementAndGet);
    assertEquals("Shutdown must not request more messages", 2, connection.requested.get());
    assertEquals(1, lateRelease.get());
  }

  /** Retained frames must not stop receiving; under budget pressure frames are copied. */
  public void testReceiveContinuesWithRetainedFramesAndCopiesOnPressure() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // Zero-copy budget 10 holds the first two 5-byte frames by reference; the third and fourth no
    // longer fit and are copied into the copy budget of 10, releasing their provider storage at
    // once, hence 2 releases.
    TestConnector connector = activate(connection, 10, 10);
    final AtomicReference<IBuffer> firstFrame = new AtomicReference<IBuffer>();
    final AtomicReference<IBuffer> secondFrame = new AtomicReference<IBuffer>();
    final AtomicReference<IBuffer> thirdFrame = new AtomicReference<IBuffer>();
    final AtomicReference<IBuffer> fourthFrame = new AtomicReference<IBuffer>();
    final AtomicInteger retainedFrames = new AtomicInteger();
    final AtomicInteger progressFrames = new AtomicInteger();
    final CountDownLatch received = new CountDownLatch(4);
    final AtomicInteger providerReleases = new AtomicInteger();

    try
    {
      IChannel retainedChannel = connector.openInverse((short)-16);
      retainedChannel.setReceiveHandler(buffer -> {
        // Do not release the first two frames. Their retained identities must
        // not prevent a different channel from receiving fully.
        if (retainedFrames.getAndIncrement() == 0)
        {
          firstFrame.set(buffer);
        }
        else
        {
          secondFrame.set(buffer);
        }

        received.countDown();
      });
      IChannel progressChannel = connector.openInverse((short)-17);
      progressChannel.setReceiveHandler(buffer -> {
        if (progressFrames.getAndIncrement() == 0)
        {
          thirdFrame.set(buffer);
        }
        else
        {
          fourthFrame.set(buffer);
        }

        received.countDown();
      });

      ByteBuffer first = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      first.putShort((short)-16).putShort((short)1).put((byte)0x5a).flip();
      connection.receive(first, providerReleases::incrementAndGet);

      // Demand is re-armed even though the application buffer is still retained.
      awaitRequests(connection, 2);

      ByteBuffer second = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      second.putShort((short)-16).putShort((short)1).put((byte)0x6b).flip();
      connection.receive(second, providerReleases::incrementAndGet);
      awaitRequests(connection, 3);
      ByteBuffer third = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      third.putShort((short)-17).putShort((short)1).put((byte)0x7c).flip();
      connection.receive(third, providerReleases::incrementAndGet);
      awaitRequests(connection, 4);
      ByteBuffer fourth = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      fourth.putShort((short)-17).putShort((short)1).put((byte)0x2d).flip();
      connection.receive(fourth, providerReleases::incrementAndGet);

      // One channel is greedy, but its intentionally retained frames must not
      // suppress completion on another channel. No frame is released yet.
      assertTrue("Other-channel messages must progress while the first channel retains its frames",
          received.await(5, TimeUnit.SECONDS));
      awaitRequests(connection, 5);
      assertNotNull(firstFrame.get());
      assertNotNull(secondFrame.get());
      assertNotNull(thirdFrame.get());
      assertNotNull(fourthFrame.get());
      assertEquals("Receive demand must continue independently of Net4j buffer release", 5,
          connection.requested.get());
      assertEquals("Pressure copies must release provider storage immediately", 2, providerReleases.get());
      assertEquals((byte)0x5a, firstFrame.get().getByteBuffer().get(4));
      assertEquals((byte)0x6b, secondFrame.get().getByteBuffer().get(4));

      // A copied payload must no longer alias the transport receive window.
      third.put(4, (byte)0);
      assertEquals("Copied messages must no longer depend on provider storage",
          (byte)0x7c, thirdFrame.get().getByteBuffer().get(4));

      // Releasing the retained frames returns their provider storage.
      firstFrame.get().release();
      secondFrame.get().release();
      thirdFrame.get().release();
      fourthFrame.get().release();
      assertEquals(4, providerReleases.get());
    }
    finally
    {
      for (IBuffer buffer : new IBuffer[] {firstFrame.get(), secondFrame.get(), thirdFrame.get(), fourthFrame.get() })
      {
        if (buffer != null && !isReleased(buffer))
        {
          buffer.release();
        }
      }

      LifecycleUtil.deactivate(connector);
    }
  }

  /** A blocking user handler must not prevent delivery to other channels of the same transport. */
  public void testBlockingHandlerDoesNotPreventOtherChannelProgress() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // Zero-copy budget 5 fits one 5-byte frame; the second channel's frame must still be handled
    // while the first handler blocks holding its frame.
    TestConnector connector = activate(connection, 5, 20);
    final CountDownLatch blockedHandlerEntered = new CountDownLatch(1);
    final CountDownLatch unblockHandler = new CountDownLatch(1);
    final CountDownLatch otherChannelHandled = new CountDownLatch(1);
    final AtomicReference<IBuffer> blockedBuffer = new AtomicReference<IBuffer>();

    try
    {
      IChannel blockedChannel = connector.openInverse((short)-18);
      blockedChannel.setReceiveHandler(buffer -> {
        blockedBuffer.set(buffer);
        blockedHandlerEntered.countDown();
        try
        {
          if (!unblockHandler.await(5, TimeUnit.SECONDS))
          {
            throw new AssertionError("The other channel did not unblock the handler");
          }
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new AssertionError(ex);
        }
        finally
        {
          buffer.release();
        }
      });

      IChannel progressChannel = connector.openInverse((short)-19);
      progressChannel.setReceiveHandler(buffer -> {
        buffer.release();
        unblockHandler.countDown();
        otherChannelHandled.countDown();
      });

      ByteBuffer blocked = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      blocked.putShort((short)-18).putShort((short)1).put((byte)0x1a).flip();
      connection.receive(blocked, () -> {
        // The delivered test buffer is released by its handler.
      });
      assertTrue("The first channel handler did not block", blockedHandlerEntered.await(5, TimeUnit.SECONDS));
      awaitRequests(connection, 2);

      ByteBuffer progress = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      progress.putShort((short)-19).putShort((short)1).put((byte)0x1b).flip();
      connection.receive(progress, () -> {
        // The delivered test buffer is released by its handler.
      });

      assertTrue("The second channel did not run while the first handler was blocked",
          otherChannelHandled.await(5, TimeUnit.SECONDS));
      assertTrue("The blocked handler did not return", unblockHandler.await(5, TimeUnit.SECONDS));
      assertNotNull(blockedBuffer.get());
    }
    finally
    {
      unblockHandler.countDown();
      IBuffer pendingBuffer = blockedBuffer.get();
      if (pendingBuffer != null && !isReleased(pendingBuffer))
      {
        pendingBuffer.release();
      }

      LifecycleUtil.deactivate(connector);
    }
  }

  /** Exhausting the copy budget fails the connection but leaves retained buffers to their owners. */
  public void testCopyBudgetExhaustionFailsConnectionAndReleasesQueuedBuffers() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // With no zero-copy budget the first frame is copied into the 5-byte copy budget and its
    // storage released; while the handler keeps the copy the second frame cannot fit, so the
    // connection aborts and that frame is released too, giving 2.
    TestConnector connector = activate(connection, 0, 5);
    final AtomicReference<IBuffer> retained = new AtomicReference<IBuffer>();
    final AtomicInteger providerReleases = new AtomicInteger();
    final CountDownLatch firstDelivered = new CountDownLatch(1);

    try
    {
      IChannel channel = connector.openInverse((short)-20);
      channel.setReceiveHandler(buffer -> {
        retained.set(buffer);
        firstDelivered.countDown();
      });

      ByteBuffer first = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      first.putShort((short)-20).putShort((short)1).put((byte)0x2a).flip();
      connection.receive(first, providerReleases::incrementAndGet);
      assertTrue("The first copied frame was not delivered", firstDelivered.await(5, TimeUnit.SECONDS));
      awaitRequests(connection, 2);

      ByteBuffer second = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      second.putShort((short)-20).putShort((short)1).put((byte)0x2b).flip();
      connection.receive(second, providerReleases::incrementAndGet);

      awaitInactive(connector);
      assertTrue("The connection was not aborted after copy-memory exhaustion", connection.aborted);
      assertEquals("The rejected frame's provider lease was not released", 2, providerReleases.get());
      assertNotNull(retained.get());
      // GETTING shows that the retained copy still belongs to the handler after the abort.
      assertEquals("The retained application buffer remains owned until its handler releases it",
          BufferState.GETTING, retained.get().getState());
      assertEquals((byte)0x2a, retained.get().getByteBuffer().get(4));
      retained.get().release();
      assertEquals("The retained copy was not released exactly once", BufferState.RELEASED, retained.get().getState());
    }
    finally
    {
      IBuffer retainedBuffer = retained.get();
      if (retainedBuffer != null && !isReleased(retainedBuffer))
      {
        retainedBuffer.release();
      }

      LifecycleUtil.deactivate(connector);
    }
  }

  /** Closing the connector must free a received frame that has not yet entered its handler. */
  public void testCloseReleasesPendingReceiveDispatchButRetainsActiveBuffer() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // Budgets of 20 accept both frames; the second is queued behind the blocked handler of the
    // same channel.
    TestConnector connector = activate(connection, 20, 20);
    final CountDownLatch handlerEntered = new CountDownLatch(1);
    final CountDownLatch releaseHandler = new CountDownLatch(1);
    final CountDownLatch handlerFinished = new CountDownLatch(1);
    final AtomicInteger firstProviderRelease = new AtomicInteger();
    final AtomicInteger secondProviderRelease = new AtomicInteger();

    try
    {
      IChannel channel = connector.openInverse((short)-21);
      channel.setReceiveHandler(buffer -> {
        try
        {
          handlerEntered.countDown();
          if (!releaseHandler.await(5, TimeUnit.SECONDS))
          {
            throw new AssertionError("The test did not release the active receive handler");
          }
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new AssertionError(ex);
        }
        finally
        {
          buffer.release();
          handlerFinished.countDown();
        }
      });

      ByteBuffer first = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      first.putShort((short)-21).putShort((short)1).put((byte)0x31).flip();
      connection.receive(first, firstProviderRelease::incrementAndGet);
      assertTrue("The first receive handler did not block", handlerEntered.await(5, TimeUnit.SECONDS));
      awaitRequests(connection, 2);

      ByteBuffer second = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      second.putShort((short)-21).putShort((short)1).put((byte)0x32).flip();
      connection.receive(second, secondProviderRelease::incrementAndGet);

      // Deactivating now must release the queued second frame but leave the first to its handler,
      // which releases it when it resumes.
      LifecycleUtil.deactivate(connector);
      assertEquals("Closing did not release the queued receive buffer", 1, secondProviderRelease.get());
      assertEquals("Closing released the buffer still owned by the active handler", 0, firstProviderRelease.get());
      releaseHandler.countDown();
      assertTrue("The active receive handler did not finish", handlerFinished.await(5, TimeUnit.SECONDS));
      assertEquals("The active provider buffer was not released exactly once", 1, firstProviderRelease.get());
    }
    finally
    {
      releaseHandler.countDown();
      LifecycleUtil.deactivate(connector);
    }
  }

  /** A close during a copy must release the provider lease once and deliver nothing. */
  public void testCloseDuringCopyReleasesAcceptedProviderLeaseOnce() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    // With zero-copy budget 0 the frame is copied, and the provider release during that copy
    // blocks, so deactivation runs in the middle of the copy.
    TestConnector connector = activate(connection, 0, 5);
    final CountDownLatch providerReleaseStarted = new CountDownLatch(1);
    final CountDownLatch finishProviderRelease = new CountDownLatch(1);
    final AtomicReference<IBuffer> delivered = new AtomicReference<IBuffer>();
    final AtomicInteger providerReleases = new AtomicInteger();
    Thread receiveThread = new Thread(() -> {
      ByteBuffer frame = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      frame.putShort((short)-22).putShort((short)1).put((byte)0x41).flip();
      // The release action counts, signals that the copy reached provider release, then waits for
      // the test to let it return.
      connection.receive(frame, () -> {
        providerReleases.incrementAndGet();
        providerReleaseStarted.countDown();
        try
        {
          finishProviderRelease.await();
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new RuntimeException(ex);
        }
      });
    }, "Receive-copy-race");

    try
    {
      IChannel channel = connector.openInverse((short)-22);
      channel.setReceiveHandler(delivered::set);
      receiveThread.start();
      assertTrue("The copied frame did not reach provider release",
          providerReleaseStarted.await(5, TimeUnit.SECONDS));

      // Close while the provider release of the copied frame is still blocked.
      LifecycleUtil.deactivate(connector);
      finishProviderRelease.countDown();
      receiveThread.join(5000);
      assertFalse("The receive callback did not finish after shutdown", receiveThread.isAlive());
      assertEquals("Copying released the provider payload more than once", 1, providerReleases.get());
      assertNull("A copied frame was delivered after its generation had closed", delivered.get());
      // Demand stays at the single grant from activation; the frame arriving during shutdown must
      // not replenish it.
      assertEquals("Shutdown allowed another receive request", 1, connection.requested.get());
    }
    finally
    {
      finishProviderRelease.countDown();
      LifecycleUtil.deactivate(connector);
      receiveThread.join(1000);
    }
  }

  public void testUnknownChannelAndTruncatedFrameReleaseOwnership() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);

    try
    {
      AtomicInteger unknownRelease = new AtomicInteger();
      ByteBuffer unknown = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      // No channel is open under 0x0037, so the frame is released and receiving continues with a
      // second grant.
      unknown.putShort((short)0x0037).putShort((short)1).put((byte)0x11).flip();
      connection.receive(unknown, unknownRelease::incrementAndGet);
      awaitRequests(connection, 2);
      assertEquals(1, unknownRelease.get());

      // A three-byte frame cannot even hold the header; it is fatal and demand stays at 2.
      AtomicInteger truncatedRelease = new AtomicInteger();
      // Three bytes is below the four-byte message header and is fatal.
      connection.receive(ByteBuffer.allocate(3), truncatedRelease::incrementAndGet);
      awaitInactive(connector);
      assertEquals(1, truncatedRelease.get());
      assertEquals("Truncated input must not replenish receive demand", 2, connection.requested.get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testInvalidChannelIDReleasesAndAborts() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);

    try
    {
      AtomicInteger released = new AtomicInteger();
      ByteBuffer frame = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      // 0x8000 is -32768 as a short; the test expects this channel ID to be rejected as fatal.
      frame.putShort((short)0x8000).putShort((short)1).put((byte)0x44).flip();
      connection.receive(frame, released::incrementAndGet);
      awaitInactive(connector);
      assertEquals(1, released.get());
      // The invalid channel ID is fatal, so no new receive demand may be issued.
      assertEquals("Invalid frame must not receive new demand", 1, connection.requested.get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testReceiveHandlerExceptionReleasesBuffer() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);

    try
    {
      IChannel channel = connector.openInverse((short)-11);
      channel.setReceiveHandler(buffer -> {
        // The throwing handler makes the connector deactivate; the buffer must still be released
        // to the provider once.
        throw new IllegalStateException("handler failed");
      });

      AtomicInteger released = new AtomicInteger();
      ByteBuffer frame = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      frame.putShort((short)-11).putShort((short)1).put((byte)0x22).flip();
      connection.receive(frame, released::incrementAndGet);

      awaitInactive(connector);
      assertEquals(1, released.get());
      // The accepted frame earns one further demand grant even if its handler fails.
      assertEquals("An accepted frame replenishes demand before its handler fails", 2, connection.requested.get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testMalformedFrameReleasesStorageAndStopsConnection() throws Exception
  {
    MemoryConnection connection = new MemoryConnection();
    TestConnector connector = activate(connection);

    try
    {
      AtomicInteger released = new AtomicInteger();
      ByteBuffer frame = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
      // Channel 1 with a declared payload of 2 bytes but only 1 supplied: 5 bytes against the 6
      // the header promises.
      frame.putShort((short)1).putShort((short)2).put((byte)0x5a).flip();
      connection.receive(frame, released::incrementAndGet);

      awaitInactive(connector);
      assertEquals(1, released.get());
      // The declared size exceeds the supplied payload; no replacement receive
      // demand may be issued.
      assertEquals("Malformed input must not receive new demand", 1, connection.requested.get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * A negative budget selects the no-argument TestConnector constructor with its default budgets.
   */
  private TestConnector activate(MemoryConnection connection) throws Exception
  {
    return activate(connection, -1, -1);
  }

  private TestConnector activate(MemoryConnection connection, long receiveZeroCopyBudget,
      long receiveCopyBudget) throws Exception
  {
    // Only the zero-copy budget is checked for the negative marker; the copy budget is passed
    // through as given.
    TestConnector connector = receiveZeroCopyBudget < 0 ? new TestConnector()
        : new TestConnector(receiveZeroCopyBudget, receiveCopyBudget);
    // Every connector built here gets the same 128-byte buffer factory.
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.setConnection(connection);
    LifecycleUtil.activate(connector);
    // Returning only after CONNECTED means callers start once start() and the HELLO frame have
    // been processed.
    connector.waitForConnection(5000);
    assertEquals(ConnectorState.CONNECTED, connector.getState());
    return connector;
  }

  /**
   * Keeps an activation failure for the spawning test to assert on; an exception thrown on the
   * worker thread would otherwise end only that thread.
   */
  private static void activateAndCapture(TestConnector connector, AtomicReference<Throwable> failure)
  {
    try
    {
      LifecycleUtil.activate(connector);
    }
    catch (Throwable ex)
    {
      failure.set(ex);
    }
  }

  /**
   * Builds a two-step negotiator: START writes the byte 0x42 into the context buffer, transmits it
   * and moves to CHALLENGE; the next BUFFER event in CHALLENGE moves to SUCCESS without reading
   * the reply. getState and setState keep the state in the negotiation context.
   */
  private static Negotiator<IChallengeResponse.State, IChallengeResponse.Event> createDeferredNegotiator()
  {
    return new Negotiator<IChallengeResponse.State, IChallengeResponse.Event>(IChallengeResponse.State.class,
        IChallengeResponse.Event.class, IChallengeResponse.State.INITIAL, IChallengeResponse.State.SUCCESS,
        IChallengeResponse.State.FAILURE, IChallengeResponse.Event.START, IChallengeResponse.Event.BUFFER, true)
    {
      {
        init(IChallengeResponse.State.INITIAL, IChallengeResponse.Event.START, (rawContext, rawState, rawEvent,
            rawBuffer) -> {
          INegotiationContext context = (INegotiationContext)rawContext;
          ByteBuffer challenge = context.getBuffer();
          challenge.put((byte)0x42);
          context.transmitBuffer(challenge);
          context.setState(IChallengeResponse.State.CHALLENGE);
        });
        init(IChallengeResponse.State.CHALLENGE, IChallengeResponse.Event.BUFFER, (rawContext, rawState, rawEvent,
            rawBuffer) -> {
          INegotiationContext context = (INegotiationContext)rawContext;
          context.setState(IChallengeResponse.State.SUCCESS);
        });
      }

      @Override
      protected IChallengeResponse.State getState(INegotiationContext context)
      {
        return (IChallengeResponse.State)context.getState();
      }

      @Override
      protected void setState(INegotiationContext context, IChallengeResponse.State state)
      {
        context.setState(state);
      }
    };
  }

  /**
   * Builds a control-channel frame with payload bytes 1 and 0x43; the size field comes from the
   * write position, 6 - 4 = 2.
   */
  private static ByteBuffer negotiationFrame()
  {
    ByteBuffer frame = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
    frame.position(4);
    frame.put((byte)1).put((byte)0x43);
    int messageSize = frame.position();
    frame.putShort(0, (short)0);
    frame.putShort(2, (short)(messageSize - 4));
    frame.position(0);
    frame.limit(messageSize);
    return frame;
  }

  /**
   * Builds a negotiator whose only transition takes START straight to SUCCESS or FAILURE, chosen
   * by success, so the outcome is known without any exchanged buffer.
   */
  private static Negotiator<IChallengeResponse.State, IChallengeResponse.Event> createNegotiator(final boolean success)
  {
    final IChallengeResponse.State target = success ? IChallengeResponse.State.SUCCESS : IChallengeResponse.State.FAILURE;
    return new Negotiator<IChallengeResponse.State, IChallengeResponse.Event>(IChallengeResponse.State.class,
        IChallengeResponse.Event.class, IChallengeResponse.State.INITIAL, IChallengeResponse.State.SUCCESS,
        IChallengeResponse.State.FAILURE, IChallengeResponse.Event.START, IChallengeResponse.Event.BUFFER, true)
    {
      {
        init(IChallengeResponse.State.INITIAL, IChallengeResponse.Event.START, target);
      }

      @Override
      protected IChallengeResponse.State getState(INegotiationContext context)
      {
        return (IChallengeResponse.State)context.getState();
      }

      @Override
      protected void setState(INegotiationContext context, IChallengeResponse.State state)
      {
        context.setState(state);
      }
    };
  }

  /**
   * Writes one byte 0x42 after startPutting for the channel and hands the buffer to sendBuffer;
   * the buffer is returned so tests can follow its state until it is RELEASED or DISPOSED.
   */
  private static IBuffer enqueue(TestConnector connector, IChannel channel)
  {
    IBuffer buffer = connector.provideBuffer();
    buffer.startPutting(channel.getID()).put((byte)0x42);
    channel.sendBuffer(buffer);
    return buffer;
  }

  /**
   * Payload: byte 2, the channel ID, int 0, then a length-prefixed UTF-8 type; for "test.protocol"
   * (13 bytes) the buffer is 26 bytes and the size field 22.
   */
  private static ByteBuffer registrationFrame(short channelID, String protocolType)
  {
    byte[] protocolID = protocolType.getBytes(StandardCharsets.UTF_8);
    ByteBuffer frame = ByteBuffer.allocate(13 + protocolID.length).order(ByteOrder.BIG_ENDIAN);
    frame.position(4);
    frame.put((byte)2);
    frame.putShort(channelID);
    frame.putInt(0);
    frame.putShort((short)protocolID.length);
    frame.put(protocolID);
    int messageSize = frame.position();
    frame.putShort(0, (short)0);
    frame.putShort(2, (short)(messageSize - 4));
    frame.position(0);
    frame.limit(messageSize);
    return frame;
  }

  /**
   * The header is written with absolute puts after the payload, so the frame is 5 bytes: channel,
   * size 1, and payload 0x5a.
   */
  private static ByteBuffer dataFrame(short channelID)
  {
    ByteBuffer frame = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
    frame.position(4);
    frame.put((byte)0x5a);
    frame.putShort(0, channelID);
    frame.putShort(2, (short)1);
    frame.position(0);
    frame.limit(5);
    return frame;
  }

  /**
   * The same 13 bytes that MemoryConnection.request delivers after start, so receiving it again
   * exercises a duplicate HELLO.
   */
  private static ByteBuffer controlHelloFrame()
  {
    ByteBuffer frame = ByteBuffer.allocate(13).order(ByteOrder.BIG_ENDIAN);
    frame.putShort((short)0);
    frame.putShort((short)9);
    frame.put((byte)0);
    frame.putInt(0x45494B45);
    frame.putInt(1);
    return frame.flip();
  }

  /**
   * Payload is the correlation int plus one byte, size 5 and 9 bytes in total.
   */
  private static ByteBuffer signalFrame(short channelID, int correlationID)
  {
    ByteBuffer frame = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN);
    frame.position(4);
    frame.putInt(correlationID).put((byte)0x5a);
    int messageSize = frame.position();
    frame.putShort(0, channelID);
    frame.putShort(2, (short)(messageSize - 4));
    frame.position(0);
    frame.limit(messageSize);
    return frame;
  }

  /**
   * Reads a short length at position 7 of the sent buffer and the UTF-8 bytes after it; a negative
   * length is shown as "<null>", a missing buffer as "missing".
   */
  private static String acknowledgementError(IBuffer buffer)
  {
    if (buffer == null)
    {
      return "missing";
    }

    ByteBuffer byteBuffer = buffer.getByteBuffer().duplicate().order(ByteOrder.BIG_ENDIAN);
    byteBuffer.position(7);
    int length = byteBuffer.getShort();
    if (length < 0)
    {
      return "<null>";
    }

    byte[] bytes = new byte[length];
    byteBuffer.get(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  /**
   * Polls with Thread.yield because buffer release has no notification to wait on; after 5 seconds
   * the final assert fails.
   */
  private static void awaitReleased(IBuffer buffer) throws InterruptedException
  {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    while (!isCompleted(buffer) && System.nanoTime() < deadline)
    {
      Thread.yield();
    }

    assertTrue(isCompleted(buffer));
  }

  /**
   * Checks without waiting, for points where the release must already have happened.
   */
  private static void assertReleased(IBuffer buffer)
  {
    assertTrue(isCompleted(buffer));
  }

  /**
   * Fails unless the connector reaches INACTIVE within 5 seconds.
   */
  private static void awaitInactive(TestConnector connector) throws InterruptedException
  {
    assertTrue("Connector did not deactivate",
        LifecycleUtil.waitFor(connector, TimeUnit.SECONDS.toMillis(5), LifecycleState.INACTIVE));
  }

  /**
   * Spins until requested reaches expected, then asserts equality, so an overshoot past expected
   * fails too.
   */
  private static void awaitRequests(MemoryConnection connection, int expected) throws InterruptedException
  {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    while (connection.requested.get() < expected && System.nanoTime() < deadline)
    {
      Thread.yield();
    }

    assertEquals(expected, connection.requested.get());
  }

  private static boolean isReleased(IBuffer buffer)
  {
    // Disposal counts as a terminal release as well.
    return isCompleted(buffer);
  }

  private static boolean isCompleted(IBuffer buffer)
  {
    // Both RELEASED and DISPOSED mean Net4j holds the buffer no more.
    return buffer.getState() == BufferState.RELEASED || buffer.getState() == BufferState.DISPOSED;
  }

  /**
   * Wraps a buffer provider and binds each provided buffer to itself, so retainBuffer calls for
   * those buffers reach this wrapper; it counts them for the one tracked buffer, and tests read
   * that count as how often the buffer went back.
   */
  private static final class CountingBufferProvider implements IBufferProvider
  {
    private final IBufferProvider delegate;

    private final AtomicInteger retainedBuffers = new AtomicInteger();

    /**
     * Volatile because the test thread sets it while another thread may be returning buffers.
     */
    private volatile IBuffer trackedBuffer;

    private CountingBufferProvider(IBufferProvider delegate)
    {
      this.delegate = delegate;
    }

    @Override
    public short getBufferCapacity()
    {
      return delegate.getBufferCapacity();
    }

    @Override
    public IBuffer provideBuffer()
    {
      // The cast expects the delegate to produce InternalBuffer instances.
      IBuffer buffer = delegate.provideBuffer();
      ((InternalBuffer)buffer).setBufferProvider(this);
      return buffer;
    }

    private void track(IBuffer buffer)
    {
      trackedBuffer = buffer;
    }

    @Override
    public void retainBuffer(IBuffer buffer)
    {
      if (buffer == trackedBuffer)
      {
        retainedBuffers.incrementAndGet();
      }

      // Every buffer, tracked or not, still goes to the delegate.
      delegate.retainBuffer(buffer);
    }
  }

  /**
   * In-memory provider connection whose behaviour is scripted by its public flags and observed
   * through its counters and latches. Accepted sends are parked in the pending queue until
   * complete, fail or abort settles them; frames are injected with receive, which calls the
   * listener directly.
   */
  private static final class MemoryConnection implements MessageConnector.IMessageConnection
  {
    @Override
    public void start(Listener listener)
    {
      // Each start replaces the listener and re-arms the HELLO, so a reused connector gets a fresh
      // HELLO on every generation.
      startCalls.incrementAndGet();
      this.listener = listener;
      helloSent = false;
      // Signals entry before any blocking, so tests can act while start is still running.
      startEntered.countDown();
      if (blockStart)
      {
        try
        {
          allowStart.await();
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new IllegalStateException(ex);
        }
      }

      // Thrown after the block, so the exception comes from a start that may already have been
      // cancelled.
      if (startFailure != null)
      {
        throw startFailure;
      }

      // Either ready or closed is reported inside start; with autoReadyOnStart off neither is, and
      // the test sends ready itself.
      if (closeDuringStart == null)
      {
        if (autoReadyOnStart)
        {
          listener.ready();
        }
      }
      else
      {
        listener.closed(closeDuringStart);
      }
    }

    @Override
    public boolean send(IBuffer buffer, SendCallback callback)
    {
      ByteBuffer bytes = buffer.getByteBuffer().duplicate();
      // The HELLO reply is completed immediately and not counted as an
      // application message.
      if (buffer.getChannelID() == 0 && bytes.get(4) == 0 && bytes.getInt(5) == 0x45494B45 && bytes.getInt(9) == 1)
      {
        // The HELLO reply is settled inside send and not recorded, so sendCount, lastBuffer and
        // the latches see application messages only.
        callback.completed();
        return true;
      }

      // sendCount, lastBuffer and firstAttempt are updated for every non-HELLO attempt, including
      // ones later rejected or thrown.
      sendCount.incrementAndGet();
      lastBuffer = buffer;
      firstAttempt.countDown();
      if (blockSubmission)
      {
        submissionEntered.countDown();
        try
        {
          // The calling thread stays inside send until the test opens allowSubmission.
          allowSubmission.await();
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new IllegalStateException(ex);
        }

        if (rejectBlockedSubmission)
        {
          // Returning false means the buffer was not accepted, so no callback will follow for it.
          return false;
        }

        if (throwBlockedSubmission)
        {
          // Do not set lastCallback: a throwing provider never accepts
          // ownership and therefore cannot complete this buffer later.
          lastBuffer = buffer;
          submissionOutcomeReady.countDown();
          throw new IllegalStateException("submission failed after shutdown");
        }

        if (completeBlockedSubmission)
        {
          lastBuffer = buffer;
          lastCallback = callback;
          // The callback is failed before send returns true, putting the terminal outcome ahead of
          // the return.
          callback.failed(new IllegalStateException("cancelled during shutdown"));
          sent.countDown();
          return true;
        }
      }

      if (rejectNext)
      {
        // One-shot: only the first attempt after setting the flag is rejected.
        rejectNext = false;
        return false;
      }

      lastBuffer = buffer;
      lastCallback = callback;
      // secondSent counts accepted sends only; rejected and throwing attempts return before this
      // point.
      secondSent.countDown();
      if (completeImmediately)
      {
        callback.completed();
      }
      else
      {
        // Parked sends are settled later in FIFO order by complete, or all at once by abort.
        synchronized (pending)
        {
          pending.add(new PendingSend(callback));
        }

        // sendCount counts attempts, so these latches open only when the first or second attempt
        // was accepted and parked.
        if (sendCount.get() == 1)
        {
          firstPendingSend.countDown();
        }
        else if (sendCount.get() == 2)
        {
          secondPendingSend.countDown();
        }
      }
      sent.countDown();
      return true;
    }

    @Override
    public void request(long messages)
    {
      // Counts the demand before any injected failure, so a throwing request is still recorded.
      requested.addAndGet((int)messages);
      RuntimeException failure = requestFailure;
      if (failure != null)
      {
        // Inject exactly one receive-demand failure.
        requestFailure = null;
        // requestFailure is cleared before the throw, so only one call fails.
        throw failure;
      }

      if (!helloSent)
      {
        helloSent = true;
        ByteBuffer hello = ByteBuffer.allocate(13);
        hello.putShort((short)0);
        hello.putShort((short)9);
        hello.put((byte)0);
        hello.putInt(0x45494B45);
        hello.putInt(1);
        hello.flip();
        // The HELLO's own grant is taken back out, so requested counts only demand beyond the
        // HELLO; after activation tests expect it to be 1.
        requested.decrementAndGet();
        listener.received(hello, () -> {
          // The test HELLO needs no release action.
        });
      }
    }

    @Override
    public void closeGracefully()
    {
      gracefulCloseRequested = true;
      gracefulCloseCount.incrementAndGet();
      gracefulCloseEntered.countDown();
      // With suppression on, the graceful close stays open until the test delivers closed itself.
      if (!suppressGracefulCloseNotification)
      {
        listener.closed(null);
      }
    }

    @Override
    public void abort()
    {
      // Counted and flagged before abortFailure is thrown, so a throwing abort is still recorded.
      abortCount.incrementAndGet();
      aborted = true;
      if (abortFailure != null)
      {
        throw abortFailure;
      }

      // Deferred mode leaves parked sends for the test to complete or fail later.
      if (deferAbortCompletions)
      {
        return;
      }

      // The queue is copied and cleared under its monitor, and the callbacks run after the monitor
      // is released.
      PendingSend[] toFail;
      synchronized (pending)
      {
        toFail = pending.toArray(new PendingSend[pending.size()]);
        pending.clear();
      }

      for (PendingSend send : toFail)
      {
        send.callback.failed(new IllegalStateException("aborted"));
      }
    }

    private void writable()
    {
      listener.writable();
    }

    /**
     * Settles the oldest parked send; an empty queue makes this a no-op.
     */
    private void complete()
    {
      PendingSend send;
      synchronized (pending)
      {
        send = pending.poll();
      }

      if (send != null)
      {
        send.callback.completed();
      }
    }

    /**
     * Calls the listener on the caller's thread, so any blocking in the connector's receive path
     * blocks the caller.
     */
    private void receive(ByteBuffer data, Runnable releaseAction)
    {
      listener.received(data, releaseAction);
    }

    /**
     * Removes the last callback from the queue before failing it, so a later complete cannot
     * settle it a second time; nothing happens without an accepted send.
     */
    private void fail(Throwable failure)
    {
      SendCallback callback = lastCallback;
      if (callback != null)
      {
        synchronized (pending)
        {
          pending.removeIf(send -> send.callback == callback);
        }

        callback.failed(failure);
      }
    }

    private void closeRemotely(Throwable cause)
    {
      // Delivers a terminal callback as if the peer had closed the connection.
      listener.closed(cause);
    }

    /**
     * Replaced on each start; tests keep the older reference to send stale callbacks to a previous
     * generation.
     */
    private volatile Listener listener;

    /**
     * Demand granted by request, minus the HELLO's grant.
     */
    private final AtomicInteger requested = new AtomicInteger();

    /**
     * Counts every non-HELLO send attempt, accepted or not.
     */
    private final AtomicInteger sendCount = new AtomicInteger();

    private final AtomicInteger startCalls = new AtomicInteger();

    private final AtomicInteger abortCount = new AtomicInteger();

    private final AtomicInteger gracefulCloseCount = new AtomicInteger();

    private final CountDownLatch firstAttempt = new CountDownLatch(1);

    /**
     * Opens on the first send that returns true, whether parked, completed at once or failed
     * inside send.
     */
    private final CountDownLatch sent = new CountDownLatch(1);

    /**
     * Starts at 2 and counts down on every accepted submission. It therefore opens on the second
     * accepted send; a rejected attempt returns earlier and never counts.
     */
    private final CountDownLatch secondSent = new CountDownLatch(2);

    /**
     * Opens when the first counted attempt is accepted and parked.
     */
    private final CountDownLatch firstPendingSend = new CountDownLatch(1);

    /**
     * Opens when the second counted attempt is accepted and parked.
     */
    private final CountDownLatch secondPendingSend = new CountDownLatch(1);

    private final CountDownLatch gracefulCloseEntered = new CountDownLatch(1);

    /**
     * Guarded by its own monitor, since send, complete, fail and abort run on different threads.
     */
    private final Queue<PendingSend> pending = new ArrayDeque<PendingSend>();

    private volatile IBuffer lastBuffer;

    private volatile boolean rejectNext;

    private volatile boolean completeImmediately;

    private volatile boolean aborted;

    private volatile boolean gracefulCloseRequested;

    private volatile boolean suppressGracefulCloseNotification;

    /**
     * When set, abort leaves parked sends in the queue.
     */
    private volatile boolean deferAbortCompletions;

    private volatile RuntimeException abortFailure;

    /**
     * One-shot failure for the next request call.
     */
    private volatile RuntimeException requestFailure;

    /**
     * Set only for sends that reached a callback-owning path, so fail never targets a rejected or
     * thrown attempt.
     */
    private volatile SendCallback lastCallback;

    private volatile Throwable closeDuringStart;

    private volatile RuntimeException startFailure;

    private volatile boolean blockStart;

    private volatile boolean autoReadyOnStart = true;

    /**
     * Reset by start and set once the HELLO is sent.
     */
    private volatile boolean helloSent;

    private final CountDownLatch startEntered = new CountDownLatch(1);

    private final CountDownLatch allowStart = new CountDownLatch(1);

    private volatile boolean blockSubmission;

    private volatile boolean rejectBlockedSubmission;

    private volatile boolean throwBlockedSubmission;

    private volatile boolean completeBlockedSubmission;

    private final CountDownLatch submissionEntered = new CountDownLatch(1);

    private final CountDownLatch allowSubmission = new CountDownLatch(1);

    private final CountDownLatch submissionOutcomeReady = new CountDownLatch(1);
  }

  private static final class PendingSend
  {
    private final MessageConnector.IMessageConnection.SendCallback callback;

    private PendingSend(MessageConnector.IMessageConnection.SendCallback callback)
    {
      this.callback = callback;
    }
  }

  private static final class TestSignalProtocol extends SignalProtocol<Object>
  {
    private TestSignalProtocol()
    {
      super("test.signal");
    }
  }

  /**
   * MessageConnector subclass that gives tests hooks into deactivation, peer registration and
   * protocol creation, and opens channels under fixed IDs.
   */
  private static final class TestConnector extends MessageConnector
  {
    private final CountDownLatch deactivationEntered = new CountDownLatch(1);

    /**
     * Shared by all test connectors; daemon threads keep blocked receive work from holding the JVM
     * open.
     */
    private static final ExecutorService RECEIVE_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "MessageConnectorTest receive");
      thread.setDaemon(true);
      return thread;
    });

    /**
     * Read by registerChannelWithPeer; set after activation by the signal-protocol test.
     */
    private boolean skipPeerRegistration;

    private CountDownLatch protocolCreationEntered;

    private CountDownLatch allowProtocolCreation;

    private CountDownLatch dataFrameReceived;

    private CountDownLatch independentDataFrameReceived;

    private TestConnector()
    {
      getConfig().setReceiveExecutor(RECEIVE_EXECUTOR);
    }

    private TestConnector(long receiveZeroCopyBudget, long receiveCopyBudget)
    {
      super(receiveZeroCopyBudget, receiveCopyBudget);
      // The budget constructor gets the same shared receive executor as the default one.
      getConfig().setReceiveExecutor(RECEIVE_EXECUTOR);
    }

    @Override
    protected void doBeforeDeactivate() throws Exception
    {
      // Counted before the superclass runs, so tests know deactivation has begun while it is still
      // in progress.
      deactivationEntered.countDown();
      super.doBeforeDeactivate();
    }

    private void setSkipPeerRegistration(boolean value)
    {
      skipPeerRegistration = value;
    }

    private int getReceiveQueueCountForTest()
    {
      // Exposes the receive-queue count to the tests, which compare it before and after channel
      // removal.
      return getReceiveQueueCount();
    }

    @Override
    protected void registerChannelWithPeer(short channelID, long timeout, IProtocol<?> protocol) throws ChannelException
    {
      // With the flag set, channel opening skips the peer registration exchange.
      if (!skipPeerRegistration)
      {
        super.registerChannelWithPeer(channelID, timeout, protocol);
      }
    }

    /**
     * Arms blocking in createProtocol; once set, every later call blocks until allow opens.
     */
    private void blockProtocolCreation(CountDownLatch entered, CountDownLatch allow, CountDownLatch received)
    {
      protocolCreationEntered = entered;
      allowProtocolCreation = allow;
      dataFrameReceived = received;
    }

    private void setIndependentDataFrameReceived(CountDownLatch received)
    {
      independentDataFrameReceived = received;
    }

    /**
     * Blocks while armed, then returns a TestProtocol whose latch records delivery for the
     * channel.
     */
    protected <INFRA_STRUCTURE> IProtocol<INFRA_STRUCTURE> createProtocol(String type, INFRA_STRUCTURE infraStructure)
    {
      CountDownLatch entered = protocolCreationEntered;
      CountDownLatch allow = allowProtocolCreation;
      if (entered != null)
      {
        // Block protocol creation until the test releases it.
        entered.countDown();
        try
        {
          if (!allow.await(5, TimeUnit.SECONDS))
          {
            throw new AssertionError("The test did not release control-channel protocol creation");
          }
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new AssertionError(ex);
        }
      }

      // A null type gets the independent-channel latch, any other type the latch of the registered
      // channel.
      CountDownLatch received = type == null ? independentDataFrameReceived : dataFrameReceived;
      return new TestProtocol<INFRA_STRUCTURE>(type, received);
    }

    /**
     * Opens a channel under the given ID through inverseOpenChannel with a null protocol and a
     * timeout of 0.
     */
    public IChannel openInverse(short channelID)
    {
      return inverseOpenChannel(channelID, null, 0);
    }
  }

  /**
   * Protocol that releases each buffer it handles and signals delivery through an optional latch;
   * version 0.
   */
  private static final class TestProtocol<INFRA_STRUCTURE> extends Protocol<INFRA_STRUCTURE>
  {
    private final CountDownLatch received;

    private TestProtocol(String type, CountDownLatch received)
    {
      super(type);
      this.received = received;
    }

    public int getVersion()
    {
      return 0;
    }

    public void handleBuffer(IBuffer buffer)
    {
      // The buffer is released before the latch opens, so a test woken by the latch already sees
      // the release.
      buffer.release();
      if (received != null)
      {
        received.countDown();
      }
    }
  }
}

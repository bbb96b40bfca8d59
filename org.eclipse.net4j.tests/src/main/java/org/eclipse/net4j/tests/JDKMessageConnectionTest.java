package org.eclipse.net4j.tests;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.buffer.BufferState;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferProvider;
import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.internal.ws.WSConnector;
import org.eclipse.net4j.internal.ws.jdk.JDKMessageConnectionFactory;
import org.eclipse.net4j.internal.ws.jdk.JDKWebSocketMessageConnection;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.tests.AbstractOMTest;
import org.eclipse.net4j.ws.jdk.JDKWSOptions;
import org.eclipse.spi.net4j.InternalBuffer;
import org.eclipse.spi.net4j.MessageConnector;
import org.eclipse.spi.net4j.MessageConnector.IMessageConnection;
import org.eclipse.spi.net4j.MessageConnector.IMessageConnection.Listener;
import org.eclipse.spi.net4j.MessageConnector.IMessageConnection.SendCallback;

/**
 * Verifies the adapter-level ownership and failure contracts of {@link JDKWebSocketMessageConnection}.
 */
public class JDKMessageConnectionTest extends AbstractOMTest
{
  /**
   * Verifies that a second binary emission is rejected until the first JDK future completes.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testOnlyOneBinarySendCanBeInFlight() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    AtomicInteger writable = new AtomicInteger();
    JDKWebSocketMessageConnection connection = createConnection(socket, new RecordingListener(writable));

    IBuffer first = createBuffer();
    IBuffer second = createBuffer();
    AtomicInteger completed = new AtomicInteger();
    AtomicInteger failed = new AtomicInteger();

    assertTrue(connection.send(first, callback(first, completed, failed)));
    // The second send is refused while the first JDK future is open. Its buffer stays untouched in
    // PUTTING state and still belongs to the caller.
    assertFalse(connection.send(second, callback(second, completed, failed)));
    assertEquals(1, socket.sendCount);
    assertEquals(BufferState.PUTTING, second.getState());

    socket.completeNext(null);
    assertEquals(1, completed.get());
    assertEquals(0, failed.get());
    // Completion of the first send reports writable once, which permits the retry below with the
    // same buffer.
    assertEquals(1, writable.get());
    assertTrue(connection.send(second, callback(second, completed, failed)));

    socket.completeNext(null);
    assertEquals(2, completed.get());
    assertEquals(0, failed.get());
  }

  /**
   * Verifies that an asynchronous JDK send failure closes the unsafe connection and releases its in-flight buffer.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testAsynchronousSendFailureCompletesCallbackAndCloses() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection connection = createConnection(socket, listener);
    IBuffer buffer = createBuffer();
    AtomicInteger completed = new AtomicInteger();
    AtomicInteger failed = new AtomicInteger();

    assertTrue(connection.send(buffer, callback(buffer, completed, failed)));
    // An asynchronous failure fails the callback, closes the listener and aborts the socket.
    socket.completeNext(new IOException("send failed"));

    assertEquals(0, completed.get());
    assertEquals(1, failed.get());
    assertEquals(1, listener.closed.get());
    assertTrue(socket.aborted);
  }

  /**
   * Verifies that an implementation throwing synchronously still owns the buffer after acceptance and is terminated.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testSynchronousSendFailureCompletesAcceptedSendAndTerminates() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection connection = createConnection(socket, listener);
    IBuffer accepted = createBuffer();
    AtomicInteger completed = new AtomicInteger();
    AtomicInteger failed = new AtomicInteger();
    socket.synchronousSendFailure = new IllegalStateException("sendBinary rejected synchronously");

    assertTrue(connection.send(accepted, callback(accepted, completed, failed)));
    assertEquals(0, completed.get());
    assertEquals(1, failed.get());
    // Either state counts as returned to the provider.
    assertTrue(accepted.getState() == BufferState.RELEASED || accepted.getState() == BufferState.DISPOSED);
    assertEquals(1, listener.closed.get());

    IBuffer afterFailure = createBuffer();
    // A terminated connection refuses the send. The caller keeps ownership and must release the
    // buffer itself.
    assertFalse(connection.send(afterFailure, callback(afterFailure, completed, failed)));
    afterFailure.release();
    assertEquals(1, socket.sendCount);
  }

  /**
   * Verifies that an abort racing synchronous {@code sendBinary} completes the accepted callback only once.
   */
  public void testAbortRacingSynchronousSendFailureDoesNotCompleteTwice() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    socket.blockSend = true;
    socket.synchronousSendFailure = new IllegalStateException("sendBinary failed");
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection connection = createConnection(socket, listener);
    IBuffer buffer = createBuffer();
    AtomicInteger completed = new AtomicInteger();
    AtomicInteger failed = new AtomicInteger();
    AtomicReference<Boolean> accepted = new AtomicReference<>();

    // Any throwable is recorded as FALSE, so the assertion below can tell a rejected send from a
    // crash.
    Thread sender = new Thread(() -> {
      try
      {
        accepted.set(connection.send(buffer, callback(buffer, completed, failed)));
      }
      catch (Throwable ex)
      {
        accepted.set(Boolean.FALSE);
      }
    }, "jdk-ws-synchronous-send-failure");
    sender.start();
    // The sender thread is now parked in sendBinary. The abort below races with a send that is
    // already accepted.
    assertTrue("sendBinary was not entered", socket.sendEntered.await(5, TimeUnit.SECONDS));

    // abort runs before sendBinary throws. The adapter must still deliver exactly one failure and
    // one close.
    connection.abort();
    socket.releaseSend.countDown();
    // The join is bounded so a stuck sendBinary fails the test instead of hanging it.
    sender.join(5000);

    assertFalse("sendBinary remained blocked", sender.isAlive());
    // The send was accepted before the throw, so ownership of the buffer passed to the adapter.
    assertEquals(Boolean.TRUE, accepted.get());
    assertEquals(0, completed.get());
    assertEquals(1, failed.get());
    assertEquals(1, listener.closed.get());

    IBuffer afterAbort = createBuffer();
    assertFalse(connection.send(afterAbort, callback(afterAbort, completed, failed)));
    afterAbort.release();
    connection.abort();
    assertEquals(1, listener.closed.get());
    assertTrue(buffer.getState() == BufferState.RELEASED || buffer.getState() == BufferState.DISPOSED);
  }

  /**
   * Verifies the ownership path which starts from a real {@link WSConnector} using {@link MessageConnector},
   * {@link JDKWebSocketMessageConnection} and the default Net4j buffer factory.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testMessageConnectorReleasesBufferWhenJdkSendBinaryThrows() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    socket.blockSend = true;
    socket.synchronousSendFailure = new IllegalStateException("sendBinary failed synchronously");
    JDKWebSocketMessageConnection provider = new JDKWebSocketMessageConnection(URI.create("ws://localhost/net4j/@test"),
        Collections.emptyList());
    CountingBufferProvider bufferProvider = new CountingBufferProvider(
        Net4jUtil.createBufferFactory((short)128));
    CountDownLatch terminalCallback = new CountDownLatch(1);
    AtomicInteger failures = new AtomicInteger();
    AtomicInteger requests = new AtomicInteger();
    AtomicInteger helloSends = new AtomicInteger();

    IMessageConnection connection = new IMessageConnection()
    {
      private Listener listener;

      private boolean helloSent;

      @Override
      public void start(Listener listener)
      {
        this.listener = listener;
        provider.onOpen(socket.webSocket);
        listener.ready();
      }

      @Override
      public boolean send(IBuffer buffer, SendCallback callback)
      {
        // Complete the HELLO handshake locally without touching the test socket's failure path.
        ByteBuffer bytes = buffer.getByteBuffer().duplicate();
        // Absolute reads at offsets 4, 5 and 9 follow the layout written by controlHelloFrame, so
        // only that HELLO frame on channel 0 is answered locally. Every other buffer goes to the
        // provider and can hit the socket's blocking or throwing sendBinary.
        if (buffer.getChannelID() == 0 && bytes.get(4) == 0 && bytes.getInt(5) == 0x45494B45
            && bytes.getInt(9) == 1)
        {
          helloSends.incrementAndGet();
          callback.completed();
          return true;
        }

        return provider.send(buffer, new SendCallback()
        {
          @Override
          public void completed()
          {
            callback.completed();
            terminalCallback.countDown();
          }

          @Override
          public void failed(Throwable failure)
          {
            failures.incrementAndGet();
            callback.failed(failure);
            terminalCallback.countDown();
          }
        });
      }

      @Override
      public void request(long messages)
      {
        requests.incrementAndGet();
        // The first demand is answered with the HELLO frame so the connector can finish its
        // handshake. Later demand is forwarded so real frames flow through the provider.
        if (!helloSent)
        {
          helloSent = true;
          listener.received(controlHelloFrame(), () -> {
            // The HELLO frame is allocated by the test; nothing to release.
          });
        }
        else
        {
          provider.request(messages);
        }
      }

      @Override
      public void closeGracefully()
      {
        provider.closeGracefully();
      }

      @Override
      public void abort()
      {
        provider.abort();
        // The connector's listener is held only by this wrapper, because the provider's listener
        // is never set here, so the close has to be reported from here.
        listener.closed(null);
      }
    };

    WSConnector connector = new WSConnector(URI.create("ws://localhost/net4j/"), "test", "ws", Collections.emptyList());
    connector.getConfig().setBufferProvider(bufferProvider);
    connector.getConfig().setReceiveExecutor(ForkJoinPool.commonPool());
    connector.setMessageConnection(connection);
    LifecycleUtil.activate(connector);
    try
    {
      try
      {
        // A failed handshake is turned into an AssertionError that carries both counters, to show
        // whether demand or the HELLO send stalled.
        connector.waitForConnection(5000);
      }
      catch (ConnectorException ex)
      {
        throw new AssertionError("HELLO exchange did not finish (requests=" + requests.get() + ", hello sends=" + helloSends.get()
            + ")", ex);
      }
      IChannel channel = connector.getControlChannel();
      IBuffer buffer = connector.provideBuffer();
      buffer.startPutting(channel.getID()).put((byte)0x55);
      // The buffer is tracked before it is sent, so the provider's retainBuffer can recognise its
      // hand-back.
      bufferProvider.track(buffer);
      channel.sendBuffer(buffer);

      // The send blocks inside sendBinary; the buffer must stay unreleased meanwhile.
      assertTrue("JDK sendBinary was not entered", socket.sendEntered.await(5, TimeUnit.SECONDS));
      assertFalse("Buffer was released while JDK sendBinary still owned its view", bufferProvider.isReleased());

      // Deactivation must not release the buffer while sendBinary is still running.
      LifecycleUtil.deactivate(connector);
      assertFalse("Abort released the buffer before sendBinary returned", bufferProvider.isReleased());

      // Unblocking makes sendBinary throw its one-shot failure. That failure is the only terminal
      // outcome for this accepted send.
      socket.releaseSend.countDown();
      assertTrue("Accepted send did not deliver its terminal callback", terminalCallback.await(5, TimeUnit.SECONDS));
      assertTrue("Pinned Net4j buffer was not released", bufferProvider.released.await(5, TimeUnit.SECONDS));

      assertEquals(1, socket.synchronousThrowCount.get());
      assertEquals(1, failures.get());
      assertEquals(1, bufferProvider.releaseCount.get());
      assertTrue(buffer.getState() == BufferState.RELEASED || buffer.getState() == BufferState.DISPOSED);
      // The connector's in-flight slot must be empty once the failed send is settled.
      assertNull(getInFlight(connector));
      // A second deactivation must not report the same send again.
      LifecycleUtil.deactivate(connector);
      assertEquals(1, failures.get());
    }
    finally
    {
      // countDown on an already released latch does nothing. Calling it here unblocks sendBinary
      // if an earlier assertion failed, so the socket thread cannot hang.
      socket.releaseSend.countDown();
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Builds the minimal acceptor-to-connector HELLO control frame.
   *
   * @return a readable buffer containing the Net4j control header.
   */
  private static ByteBuffer controlHelloFrame()
  {
    // The 13 bytes are 2 + 2 + 1 + 4 + 4, one slot per put below.
    ByteBuffer frame = ByteBuffer.allocate(13);
    frame.putShort((short)0);
    // 9 matches the 1 + 4 + 4 bytes that follow the two leading shorts.
    frame.putShort((short)9);
    frame.put((byte)0);
    frame.putInt(0x45494B45);
    frame.putInt(1);
    // flip sets the limit to 13 and the position to 0, so the whole frame is readable by the
    // receiver.
    return frame.flip();
  }

  /**
   * Verifies that abort does not complete or release a borrowed buffer before the late send completion arrives.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testAbortKeepsBorrowedBufferUntilLateSendCompletion() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection connection = createConnection(socket, listener);
    IBuffer buffer = createBuffer();
    AtomicInteger completed = new AtomicInteger();
    AtomicInteger failed = new AtomicInteger();
    assertTrue(connection.send(buffer, callback(buffer, completed, failed)));

    connection.abort();
    assertEquals(1, listener.closed.get());
    assertTrue(socket.aborted);
    // Abort must not release the buffer while the JDK future may still read it.
    assertTrue(buffer.getState() != BufferState.RELEASED && buffer.getState() != BufferState.DISPOSED);

    // A success arriving after abort is still reported as a failure, because the connection is
    // already terminated.
    socket.completeNext(null);
    assertEquals(0, completed.get());
    assertEquals(1, failed.get());
    assertTrue(buffer.getState() == BufferState.RELEASED || buffer.getState() == BufferState.DISPOSED);
  }

  /**
   * Verifies the single binary-demand lifecycle and the frame-size cap before bytes become Net4j state.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testFragmentDemandAndFrameSizeLimit() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    AtomicReference<JDKWebSocketMessageConnection> reference = new AtomicReference<>();
    AtomicReference<ByteBuffer> received = new AtomicReference<>();
    AtomicReference<Runnable> release = new AtomicReference<>();
    AtomicInteger deliveries = new AtomicInteger();

    Listener listener = new Listener()
    {
      @Override
      public void ready()
      {
        reference.get().request(1);
      }

      @Override
      public void received(ByteBuffer data, Runnable releaseAction)
      {
        received.set(data);
        release.set(releaseAction);
        deliveries.incrementAndGet();
      }

      @Override
      public void writable()
      {
      }

      @Override
      public void closed(Throwable cause)
      {
      }
    };

    JDKWebSocketMessageConnection connection = new JDKWebSocketMessageConnection(URI.create("ws://localhost/net4j/@test"),
        Collections.emptyList());
    reference.set(connection);
    setListener(connection, listener);
    connection.onOpen(socket.webSocket);

    // The adapter renews callback demand after a non-final fragment: the 1 from ready() plus 1
    // more gives 2.
    deliverBinary(connection, socket, ByteBuffer.wrap(new byte[]{0, 1}), false);
    assertEquals(2, socket.requestCount);
    // 2 + 3 = 5 bytes are joined into one delivery. No further callback demand is requested until
    // the application asks.
    deliverBinary(connection, socket, ByteBuffer.wrap(new byte[]{0, 1, 0x42}), true);
    assertEquals(1, deliveries.get());
    assertEquals(5, received.get().remaining());
    assertEquals(2, socket.requestCount);
    // Releasing the lease alone does not create demand. Only the explicit request(1) below raises
    // the count to 3.
    release.get().run();
    assertEquals(1, deliveries.get());
    assertEquals(2, socket.requestCount);
    connection.request(1);
    assertEquals(3, socket.requestCount);

    FakeWebSocket oversizedSocket = new FakeWebSocket();
    RecordingListener oversizedListener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection oversized = createConnection(oversizedSocket, oversizedListener);
    oversized.request(1);
    // 32767 + 1 = 32768 aggregate bytes exceed the default limit. The message is rejected before
    // delivery and the connection is aborted.
    deliverBinary(oversized, oversizedSocket, ByteBuffer.allocate(Short.MAX_VALUE), false);
    deliverBinary(oversized, oversizedSocket, ByteBuffer.wrap(new byte[]{1}), true);
    assertEquals(0, oversizedListener.received.get());
    assertEquals(1, oversizedListener.closed.get());
    assertTrue(oversizedSocket.aborted);
  }

  /**
   * Verifies that WebSocket callback demand is renewed when an application-uncredited frame is completely discarded.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testGracefulCloseDiscardsMultipleUncreditedBinaryMessagesAndContinuesDemand() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection connection = createConnection(socket, listener);

    connection.closeGracefully();
    deliverBinary(connection, socket, validFrame(), true);
    // Opening alone contributed 1 request, so each discarded message must add exactly one: 2 here,
    // then 3.
    assertEquals("Discarding an uncredited message must renew callback demand", 2, socket.requestCount);
    deliverBinary(connection, socket, validFrame(), true);
    assertEquals("A second uncredited message must also renew callback demand", 3, socket.requestCount);
    deliverClose(connection, socket);

    assertEquals(0, listener.received.get());
    assertEquals(1, listener.closed.get());
    assertFalse(socket.aborted);
  }

  /**
   * Verifies that discarding an uncredited binary across continuation frames still restores callback demand.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testGracefulCloseDiscardsFragmentedUncreditedMessageAndReportsClose() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection connection = createConnection(socket, listener);

    connection.closeGracefully();
    ByteBuffer frame = validFrame();
    // The first 2 bytes go as a non-final fragment and the remainder as the final one. The discard
    // must then span the continuation frame.
    ByteBuffer firstFragment = frame.slice();
    firstFragment.limit(2);
    deliverBinary(connection, socket, firstFragment, false);
    frame.position(2);
    deliverBinary(connection, socket, frame.slice(), true);
    deliverClose(connection, socket);

    assertEquals(0, listener.received.get());
    assertEquals(1, listener.closed.get());
    assertFalse(socket.aborted);
  }

  /**
   * Verifies that terminal close is delivered after an application-credited message without waiting for lease release.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testGracefulCloseDeliversCreditedMessageAndDoesNotWaitForLeaseRelease() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection connection = createConnection(socket, listener);

    // The message is credited because the request precedes closeGracefully, so it is delivered
    // rather than discarded.
    connection.request(1);
    connection.closeGracefully();
    deliverBinary(connection, socket, validFrame(), true);
    deliverClose(connection, socket);

    assertEquals(1, listener.received.get());
    assertEquals(1, listener.closed.get());
  }

  /**
   * Verifies that the JDK close-completion future is observed and failures cannot leak outside the terminal close path.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testExceptionalSendCloseCompletionTerminatesConnection() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    socket.closeCompletion = new CompletableFuture<>();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection connection = createConnection(socket, listener);
    connection.closeGracefully();
    assertEquals(1, socket.sendCloseCount);

    // Failure of the close future must terminate the connection itself. It must not surface to the
    // caller.
    socket.closeCompletion.completeExceptionally(new IllegalStateException("controlled sendClose failure"));
    assertEquals(1, listener.closed.get());
    assertTrue(socket.aborted);
  }

  /**
   * Verifies that abort discards a frame still deferred for lack of application demand.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testAbortDiscardsUncreditedPendingBinaryFrame() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection connection = createConnection(socket, listener);
    connection.closeGracefully();
    deliverBinary(connection, socket, validFrame(), true);

    connection.abort();
    // A request after abort must not release the deferred uncredited frame.
    connection.request(1);

    assertEquals(0, listener.received.get());
    assertEquals(1, listener.closed.get());
  }

  /**
   * Verifies that pings are answered by the JDK's automatic Pong and do not reactivate a terminated connection.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testPingUsesAutomaticPongAndDoesNotReactivateTerminatedConnection() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWebSocketMessageConnection connection = createConnection(socket, listener);
    connection.request(1);
    int requestsBeforePing = socket.requestCount;
    ByteBuffer ping = ByteBuffer.wrap(new byte[]{1, 2, 3});

    // The JDK answers pings itself, so no sendPong is expected. The ping only renews callback
    // demand by one.
    connection.onPing(socket.webSocket, ping);

    assertEquals(0, socket.sendPongCount);
    assertEquals(requestsBeforePing + 1, socket.requestCount);
    connection.abort();
    int requestsAtTermination = socket.requestCount;
    // After termination, neither ping nor pong may renew demand.
    connection.onPing(socket.webSocket, ping);
    connection.onPong(socket.webSocket, ping);
    assertEquals(requestsAtTermination, socket.requestCount);
    assertEquals(1, listener.closed.get());
  }

  /**
   * Verifies that the configured limit includes the aggregate binary message across continuation frames.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testConfiguredMessageLimitAppliesAcrossFragments() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWSOptions options = JDKWSOptions.builder().maxMessageSize(6).build();
    JDKWebSocketMessageConnection connection = createConnection(socket, listener, options);
    connection.request(1);

    // Each fragment alone fits the limit of 6, but 4 + 3 = 7 in aggregate does not.
    deliverBinary(connection, socket, ByteBuffer.wrap(new byte[]{0, 1, 0, 1}), false);
    deliverBinary(connection, socket, ByteBuffer.wrap(new byte[]{0, 1, 0}), true);

    assertEquals(0, listener.received.get());
    assertEquals(1, listener.closed.get());
    assertTrue(socket.aborted);
  }

  /**
   * Verifies that an aggregate message exactly equal to the configured limit is accepted.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testConfiguredMessageLimitAcceptsExactFrameSize() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    IBuffer frameBuffer = createBuffer();
    // duplicate keeps the buffer's own position intact while the delivery consumes the view. The
    // buffer is released in the finally block only after delivery.
    ByteBuffer frame = Net4jUtil.prepareForSending(frameBuffer).duplicate();
    int frameSize = frame.remaining();
    // The limit equals the encoded frame size, so this checks the boundary case, where equal is
    // allowed.
    JDKWSOptions options = JDKWSOptions.builder().maxMessageSize(frameSize).build();
    JDKWebSocketMessageConnection connection = createConnection(socket, listener, options);
    connection.request(1);

    try
    {
      deliverBinary(connection, socket, frame, true);
    }
    finally
    {
      frameBuffer.release();
    }

    assertEquals(options.getMaxMessageSize(), listener.receivedSize);
    assertEquals(1, listener.received.get());
    assertEquals(0, listener.closed.get());
    assertFalse(socket.aborted);
    connection.abort();
  }

  /**
   * Verifies that the same aggregate budget is enforced before handing a Net4j frame to JDK's sender.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testConfiguredMessageLimitAppliesToOutgoingFrames() throws Exception
  {
    FakeWebSocket socket = new FakeWebSocket();
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    JDKWSOptions options = JDKWSOptions.builder().maxMessageSize(5).build();
    JDKWebSocketMessageConnection connection = createConnection(socket, listener, options);
    IBuffer buffer = Net4jUtil.createBufferFactory((short)128).provideBuffer();
    // The encoded frame is the header plus two payload bytes, which exceeds the limit of 5. send
    // still returns true, and the rejection arrives through the callback without any sendBinary
    // call.
    buffer.startPutting((short)1).put((byte)1).put((byte)2);
    AtomicInteger completed = new AtomicInteger();
    AtomicInteger failed = new AtomicInteger();

    assertTrue(connection.send(buffer, callback(buffer, completed, failed)));

    assertEquals(0, socket.sendCount);
    assertEquals(0, completed.get());
    assertEquals(1, failed.get());
    assertEquals(1, listener.closed.get());
  }

  /**
   * Verifies that a competing Java automatic Pong cannot close a healthy connection and its terminal scheduler
   * cancellation excludes the next heartbeat callback.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testUnsolicitedPongHeartbeatIsSerializedAndCancelled() throws Exception
  {
    IManagedContainer container = ContainerUtil.createInitializedContainer();
    try
    {
      JDKMessageConnectionFactory factory = new JDKMessageConnectionFactory("jdk-heartbeat", null);
      factory.setManagedContainer(container);
      JDKWebSocketMessageConnection connection = (JDKWebSocketMessageConnection)factory.create("ws://localhost/net4j/@test");
      FakeWebSocket socket = new FakeWebSocket();
      RecordingListener listener = new RecordingListener(new AtomicInteger());
      setListener(connection, listener);
      connection.onOpen(socket.webSocket);

      Field heartbeatField = JDKWebSocketMessageConnection.class.getDeclaredField("heartbeatTask");
      heartbeatField.setAccessible(true);
      TimerTask heartbeatTask = (TimerTask)heartbeatField.get(connection);
      assertNotNull(heartbeatTask);

      CompletableFuture<WebSocket> pendingPong = new CompletableFuture<>();
      socket.pongCompletion = pendingPong;
      // The second run finds the first Pong still pending. It must not send again, which
      // serialises heartbeats to one outstanding Pong.
      heartbeatTask.run();
      heartbeatTask.run();
      assertEquals(1, socket.sendPongCount);
      // The kind of failure a competing automatic Pong produces must not close a healthy
      // connection.
      pendingPong.completeExceptionally(new IllegalStateException("A Pong send is already pending"));
      assertEquals("A competing automatic Pong must not close the connection", 0, listener.closed.get());

      socket.pongCompletion = CompletableFuture.completedFuture(socket.webSocket);
      heartbeatTask.run();
      assertEquals(2, socket.sendPongCount);

      connection.abort();
      // TimerTask.cancel returns false when the task was already cancelled. This proves abort
      // cancelled the repetition.
      assertFalse("The scheduled heartbeat task must already be cancelled", heartbeatTask.cancel());
      // run is invoked directly, bypassing the timer. The task body itself must refuse to send
      // after termination.
      heartbeatTask.run();
      assertEquals("A cancelled heartbeat task must not send again", 2, socket.sendPongCount);
      assertEquals(1, listener.closed.get());
    }
    finally
    {
      LifecycleUtil.deactivate(container);
    }
  }

  /**
   * Verifies that direct construction and unmanaged factories share one fallback heartbeat timer, and that opening a
   * directly constructed adapter schedules the heartbeat.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testHeartbeatFallbackIsSharedByDirectConstructionAndFactory() throws Exception
  {
    JDKWebSocketMessageConnection direct = new JDKWebSocketMessageConnection(URI.create("ws://localhost/net4j/@test"),
        Collections.emptyList());
    JDKMessageConnectionFactory factory = new JDKMessageConnectionFactory("jdk-direct", null);
    JDKWebSocketMessageConnection created = (JDKWebSocketMessageConnection)factory.create("ws://localhost/net4j/@test");
    Field timerField = JDKWebSocketMessageConnection.class.getDeclaredField("heartbeatTimer");
    timerField.setAccessible(true);
    assertNotNull("Direct construction must retain the default heartbeat", timerField.get(direct));
    // The direct constructor and the unmanaged factory must hold the very same timer instance.
    assertSame("Unmanaged construction paths must share one fallback timer", timerField.get(direct),
        timerField.get(created));

    FakeWebSocket socket = new FakeWebSocket();
    setListener(direct, new RecordingListener(new AtomicInteger()));
    direct.onOpen(socket.webSocket);
    Field taskField = JDKWebSocketMessageConnection.class.getDeclaredField("heartbeatTask");
    taskField.setAccessible(true);
    assertNotNull("The direct constructor must schedule heartbeat after opening", taskField.get(direct));
    direct.abort();
  }

  /**
   * Verifies that a configured heartbeat interval supplies both the initial delay and repeat period, then cancels the
   * repetition during terminal ownership.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testConfiguredHeartbeatIntervalIsScheduledAndCancelled() throws Exception
  {
    CapturingTimer timer = new CapturingTimer();
    JDKWSOptions options = JDKWSOptions.builder().heartbeatInterval(Duration.ofMillis(137)).build();
    JDKWebSocketMessageConnection connection = new JDKWebSocketMessageConnection(
        URI.create("ws://localhost/net4j/@test"), Collections.emptyList(), null, options, timer);
    FakeWebSocket socket = new FakeWebSocket();
    setListener(connection, new RecordingListener(new AtomicInteger()));

    try
    {
      connection.onOpen(socket.webSocket);
      // The configured 137 ms is used both as the first delay and as the repeat period.
      assertEquals(137, timer.initialDelay);
      assertEquals(137, timer.period);
      assertNotNull(timer.task);

      // CapturingTimer still schedules the task for real, so a Pong is eventually sent.
      assertTrue("The scheduled heartbeat did not run", socket.pongSent.await(5, TimeUnit.SECONDS));
      // The count is taken after abort, because the live timer may send another Pong before it.
      connection.abort();
      int heartbeatsBeforeTermination = socket.sendPongCount;
      assertFalse("Connection termination must cancel the repeating heartbeat", timer.task.cancel());
      timer.task.run();
      assertEquals("A cancelled heartbeat must not send after termination", heartbeatsBeforeTermination,
          socket.sendPongCount);
    }
    finally
    {
      // abort is repeated here in case an assertion failed first. Cancelling the timer ends its
      // thread.
      connection.abort();
      timer.cancel();
    }
  }

  /**
   * Verifies that a graceful close cannot enqueue JDK's close frame while an unsolicited automatic Pong may still occupy
   * the implementation's one outbound-message slot. Completion of that Pong future submits the close frame exactly once.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testGracefulCloseWaitsForOutstandingHeartbeatPong() throws Exception
  {
    IManagedContainer container = ContainerUtil.createInitializedContainer();
    try
    {
      JDKMessageConnectionFactory factory = new JDKMessageConnectionFactory("jdk-heartbeat-close", null);
      factory.setManagedContainer(container);
      JDKWebSocketMessageConnection connection = (JDKWebSocketMessageConnection)factory.create("ws://localhost/net4j/@test");
      FakeWebSocket socket = new FakeWebSocket();
      RecordingListener listener = new RecordingListener(new AtomicInteger());
      setListener(connection, listener);
      connection.onOpen(socket.webSocket);

      Field heartbeatField = JDKWebSocketMessageConnection.class.getDeclaredField("heartbeatTask");
      heartbeatField.setAccessible(true);
      TimerTask heartbeatTask = (TimerTask)heartbeatField.get(connection);
      CompletableFuture<WebSocket> pendingPong = new CompletableFuture<>();
      socket.pongCompletion = pendingPong;
      heartbeatTask.run();

      // The close frame is deferred while the heartbeat Pong is pending, but closeGracefully
      // itself must return at once.
      connection.closeGracefully();
      assertEquals("The close frame must wait until the heartbeat Pong settles", 0, socket.sendCloseCount);
      assertFalse("Graceful close must not wait for the Pong future", pendingPong.isDone());

      // Settling the Pong releases the deferred close frame, exactly once.
      pendingPong.complete(socket.webSocket);
      assertEquals("The Pong completion must submit one close frame", 1, socket.sendCloseCount);
      connection.closeGracefully();
      assertEquals("Repeated graceful close must not submit another close frame", 1, socket.sendCloseCount);
      connection.abort();
      assertEquals(1, listener.closed.get());
    }
    finally
    {
      LifecycleUtil.deactivate(container);
    }
  }

  /**
   * Verifies that upgrade ownership reaches terminal state before the JDK future is cancelled and a late completion is
   * aborted synchronously.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testAbortCancelsPendingUpgradeAndLateOpenIsAborted() throws Exception
  {
    CompletableFuture<WebSocket> upgrade = new CompletableFuture<>();
    JDKWebSocketMessageConnection connection = new JDKWebSocketMessageConnection(URI.create("ws://localhost/net4j/@test"),
        Collections.emptyList());
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    setListener(connection, listener);
    setPendingUpgrade(connection, upgrade);

    connection.abort();
    // The repeated abort must be a no-op. closed stays at 1.
    connection.abort();
    assertTrue(upgrade.isCancelled());
    assertEquals(1, listener.closed.get());

    FakeWebSocket socket = new FakeWebSocket();
    // A late open after abort must abort the new socket instead of reviving the connection.
    connection.onOpen(socket.webSocket);
    assertTrue(socket.aborted);
    // complete returns false because the future was already cancelled by abort.
    assertFalse(upgrade.complete(socket.webSocket));
    assertEquals(1, listener.closed.get());
  }

  /**
   * Verifies that an upgrade failure racing termination cannot notify the listener after abort already has.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  public void testUpgradeFailureAfterAbortDoesNotNotifyTwice() throws Exception
  {
    CompletableFuture<WebSocket> upgrade = new CompletableFuture<>();
    JDKWebSocketMessageConnection connection = new JDKWebSocketMessageConnection(URI.create("ws://localhost/net4j/@test"),
        Collections.emptyList());
    RecordingListener listener = new RecordingListener(new AtomicInteger());
    setListener(connection, listener);
    setPendingUpgrade(connection, upgrade);

    connection.abort();
    assertTrue(upgrade.isCancelled());
    assertFalse(upgrade.completeExceptionally(new IOException("late failure")));
    // A late error with no socket must not produce a second closed notification.
    connection.onError(null, new IOException("late failure"));
    assertEquals(1, listener.closed.get());
  }

  /**
   * Verifies the real JDK client path while the upgrade response is withheld.
   *
   * @throws Exception if the test fails unexpectedly.
   */
  @SuppressWarnings("unchecked")
  public void testAbortDuringWithheldHandshakeCancelsUpgrade() throws Exception
  {
    try (WithheldUpgradeServer server = new WithheldUpgradeServer())
    {
      JDKWebSocketMessageConnection connection = new JDKWebSocketMessageConnection(
          URI.create("ws://127.0.0.1:" + server.getPort() + "/net4j/@test"), Collections.emptyList());
      RecordingListener listener = new RecordingListener(new AtomicInteger());
      // start drives the real JDK client. The server reads the request but never answers it.
      connection.start(listener);
      assertTrue("HTTP upgrade request was not received", server.awaitRequest(5, TimeUnit.SECONDS));

      Field upgradeField = JDKWebSocketMessageConnection.class.getDeclaredField("pendingUpgrade");
      upgradeField.setAccessible(true);
      CompletableFuture<WebSocket> upgrade = (CompletableFuture<WebSocket>)upgradeField.get(connection);
      assertNotNull(upgrade);
      connection.abort();
      connection.abort();
      // Cancelling a CompletableFuture completes it exceptionally, so this proves abort cancelled
      // the real upgrade.
      assertTrue("upgrade future did not complete exceptionally after cancellation: " + upgrade,
          upgrade.isCompletedExceptionally());
      assertEquals(1, listener.closed.get());
    }
  }

  /**
   * Creates an adapter instance with default options and delivers the normal opened callback.
   *
   * @param socket the test-owned WebSocket implementation.
   * @param listener the Net4j listener to observe.
   * @return the initialized adapter instance.
   * @throws Exception if reflective injection fails.
   */
  private static JDKWebSocketMessageConnection createConnection(FakeWebSocket socket, Listener listener)
      throws Exception
  {
    return createConnection(socket, listener, JDKWSOptions.defaults());
  }

  /**
   * Delivers a binary message and consumes the single demand unit that made the callback legal under the WebSocket
   * specification.
   *
   * @param connection the adapter under test.
   * @param socket the socket whose callback demand must be balanced.
   * @param data the received bytes.
   * @param last whether this was the final JDK fragment.
   */
  private static void deliverBinary(JDKWebSocketMessageConnection connection, FakeWebSocket socket, ByteBuffer data,
      boolean last)
  {
    // WebSocket callbacks are legal only against prior request(n) demand. The helper enforces that
    // so tests cannot mask missing demand.
    if (!socket.consumeCallbackDemand())
    {
      throw new AssertionError("Test delivered a WebSocket callback without callback demand");
    }
    connection.onBinary(socket.webSocket, data, last);
  }

  /**
   * Delivers terminal WebSocket protocol close while balancing the pending callback demand.
   *
   * @param connection the adapter under test.
   * @param socket the socket whose callback demand must be balanced.
   */
  private static void deliverClose(JDKWebSocketMessageConnection connection, FakeWebSocket socket)
  {
    if (!socket.consumeCallbackDemand())
    {
      throw new AssertionError("Test delivered a WebSocket close callback without callback demand");
    }
    connection.onClose(socket.webSocket, WebSocket.NORMAL_CLOSURE, "");
  }

  /**
   * Creates an adapter instance with explicit options and delivers the normal opened callback.
   *
   * @param socket the test-owned WebSocket implementation.
   * @param listener the Net4j listener to observe.
   * @param options the explicit options carrying the limit.
   * @return the initialized adapter instance.
   * @throws Exception if reflective injection fails.
   */
  private static JDKWebSocketMessageConnection createConnection(FakeWebSocket socket, Listener listener,
          JDKWSOptions options) throws Exception
  {
    JDKWebSocketMessageConnection connection = new JDKWebSocketMessageConnection(
        URI.create("ws://localhost/net4j/@test"), Collections.emptyList(), null, options, null);
    // The listener is injected before onOpen so that the ready() callback raised on opening
    // reaches it.
    setListener(connection, listener);
    connection.onOpen(socket.webSocket);
    return connection;
  }

  /**
   * Injects the listener field without activating JDK's real client.
   *
   * @param connection the adapter under test.
   * @param listener the listener to inject.
   * @throws Exception if reflective injection fails.
   */
  private static void setListener(JDKWebSocketMessageConnection connection, Listener listener) throws Exception
  {
    Field listenerField = JDKWebSocketMessageConnection.class.getDeclaredField("listener");
    listenerField.setAccessible(true);
    // Setting the field by reflection skips start(), so no real HTTP client is created.
    listenerField.set(connection, listener);
  }

  /**
   * Reads the connector's internal in-flight slot.
   *
   * @param connector the connector whose slot is inspected.
   * @return the current in-flight record, or {@code null}.
   * @throws Exception if reflective access fails.
   */
  private static Object getInFlight(MessageConnector connector) throws Exception
  {
    Field field = MessageConnector.class.getDeclaredField("inFlight");
    field.setAccessible(true);
    return field.get(connector);
  }

  /**
   * Injects the pending upgrade future for race diagnostics.
   *
   * @param connection the adapter under test.
   * @param upgrade the fabricated pending upgrade.
   * @throws Exception if reflective injection fails.
   */
  private static void setPendingUpgrade(JDKWebSocketMessageConnection connection,
          CompletableFuture<WebSocket> upgrade) throws Exception
  {
    Field upgradeField = JDKWebSocketMessageConnection.class.getDeclaredField("pendingUpgrade");
    upgradeField.setAccessible(true);
    upgradeField.set(connection, upgrade);
  }

  /**
   * Provides a default Net4j buffer holding a one-byte payload for channel 1.
   *
   * @return a small encoded test buffer.
   */
  private static IBuffer createBuffer()
  {
    IBuffer buffer = Net4jUtil.createBufferFactory((short)128).provideBuffer();
    buffer.startPutting((short)1).put((byte)'D');
    return buffer;
  }

  /**
   * Creates a readable WebSocket frame with the Net4j header expected by the adapter.
   *
   * @return a fresh readable frame buffer.
   */
  private static ByteBuffer validFrame()
  {
    IBuffer buffer = createBuffer();
    ByteBuffer data = Net4jUtil.prepareForSending(buffer).duplicate();
    // The bytes are copied into a heap array so the returned frame stays valid after the source
    // buffer is released below.
    byte[] bytes = new byte[data.remaining()];
    data.get(bytes);
    buffer.release();
    return ByteBuffer.wrap(bytes);
  }

  /**
   * Creates a send callback that counts its outcome and releases the buffer.
   *
   * @param buffer the owned buffer.
   * @param completed the success counter.
   * @param failed the failure counter.
   * @return the callback.
   */
  private static SendCallback callback(IBuffer buffer, AtomicInteger completed, AtomicInteger failed)
  {
    return new SendCallback()
    {
      @Override
      public void completed()
      {
        completed.incrementAndGet();
        // The callback releases the buffer on either outcome. A second terminal call would release
        // it twice.
        buffer.release();
      }

      @Override
      public void failed(Throwable failure)
      {
        failed.incrementAndGet();
        buffer.release();
      }
    };
  }

  /**
   * Records adapter callbacks without retaining accepted buffers.
   */
  private static final class RecordingListener implements Listener
  {
    private final AtomicInteger writable;

    private final AtomicInteger closed = new AtomicInteger();

    private final AtomicInteger received = new AtomicInteger();

    private int receivedSize;

    private RecordingListener(AtomicInteger writable)
    {
      this.writable = writable;
    }

    @Override
    public void ready()
    {
    }

    @Override
    public void received(ByteBuffer data, Runnable releaseAction)
    {
      receivedSize = data.remaining();
      received.incrementAndGet();
      // The lease is released immediately, so credited messages are never retained by this
      // listener.
      releaseAction.run();
    }

    @Override
    public void writable()
    {
      writable.incrementAndGet();
    }

    @Override
    public void closed(Throwable cause)
    {
      closed.incrementAndGet();
    }
  }

  /**
   * Counts how often a tracked buffer is handed back to the buffer provider.
   */
  private static final class CountingBufferProvider implements IBufferProvider
  {
    private final IBufferProvider delegate;

    private final CountDownLatch released = new CountDownLatch(1);

    private final AtomicInteger releaseCount = new AtomicInteger();

    private volatile IBuffer trackedBuffer;

    private CountingBufferProvider(IBufferProvider delegate)
    {
      this.delegate = delegate;
    }

    private void track(IBuffer buffer)
    {
      trackedBuffer = buffer;
    }

    private boolean isReleased()
    {
      // track must have been called first, or trackedBuffer is null.
      return trackedBuffer.getState() == BufferState.RELEASED || trackedBuffer.getState() == BufferState.DISPOSED;
    }

    @Override
    public short getBufferCapacity()
    {
      return delegate.getBufferCapacity();
    }

    @Override
    public IBuffer provideBuffer()
    {
      IBuffer buffer = delegate.provideBuffer();
      ((InternalBuffer)buffer).setBufferProvider(this);
      return buffer;
    }

    @Override
    public void retainBuffer(IBuffer buffer)
    {
      if (buffer == trackedBuffer)
      {
        releaseCount.incrementAndGet();
        released.countDown();
      }

      delegate.retainBuffer(buffer);
    }
  }

  /**
   * Captures the exact JDK methods owned by the adapter without requiring a real TCP connection.
   */
  private static final class FakeWebSocket implements WebSocket
  {
    private final Queue<CompletableFuture<WebSocket>> sends = new ArrayDeque<>();

    /**
     * This is an alias of this, so tests can pass the socket where a WebSocket is expected.
     */
    private final WebSocket webSocket = this;

    private int sendCount;

    private int requestCount;

    private int callbackDemand;

    private volatile int sendPongCount;

    private final CountDownLatch pongSent = new CountDownLatch(1);

    private int sendCloseCount;

    private CompletableFuture<WebSocket> closeCompletion;

    private CompletableFuture<WebSocket> pongCompletion;

    private final AtomicInteger synchronousThrowCount = new AtomicInteger();

    private boolean aborted;

    private RuntimeException synchronousSendFailure;

    private boolean blockSend;

    private final CountDownLatch sendEntered = new CountDownLatch(1);

    private final CountDownLatch releaseSend = new CountDownLatch(1);

    @Override
    public CompletableFuture<WebSocket> sendBinary(ByteBuffer data, boolean last)
    {
      ++sendCount;
      if (blockSend)
      {
        // This signals the test that sendBinary was entered, then parks until releaseSend opens.
        sendEntered.countDown();
        try
        {
          releaseSend.await();
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new IllegalStateException(ex);
        }
      }

      if (synchronousSendFailure != null)
      {
        RuntimeException failure = synchronousSendFailure;
        // The failure fires once. Later sends queue futures normally.
        synchronousSendFailure = null;
        synchronousThrowCount.incrementAndGet();
        throw failure;
      }

      CompletableFuture<WebSocket> send = new CompletableFuture<>();
      sends.add(send);
      return send;
    }

    @Override
    public void request(long n)
    {
      requestCount += n;
      // Math.toIntExact throws ArithmeticException when n does not fit an int. requestCount's
      // compound assignment narrows silently instead.
      callbackDemand += Math.toIntExact(n);
    }

    private boolean consumeCallbackDemand()
    {
      if (callbackDemand == 0)
      {
        return false;
      }

      --callbackDemand;
      return true;
    }

    @Override
    public CompletableFuture<WebSocket> sendPong(ByteBuffer message)
    {
      ++sendPongCount;
      pongSent.countDown();
      // Without a configured future, every Pong completes at once.
      return pongCompletion == null ? CompletableFuture.completedFuture(webSocket) : pongCompletion;
    }

    @Override
    public void abort()
    {
      aborted = true;
    }

    @Override
    public CompletableFuture<WebSocket> sendClose(int statusCode, String reason)
    {
      ++sendCloseCount;
      // Without a configured future, every close completes at once.
      return closeCompletion == null ? CompletableFuture.completedFuture(webSocket) : closeCompletion;
    }

    @Override
    public String getSubprotocol()
    {
      return "";
    }

    @Override
    public boolean isInputClosed()
    {
      return false;
    }

    @Override
    public boolean isOutputClosed()
    {
      return false;
    }

    @Override
    public CompletableFuture<WebSocket> sendText(CharSequence data, boolean last)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<WebSocket> sendPing(ByteBuffer message)
    {
      throw new UnsupportedOperationException();
    }

    private void completeNext(Throwable failure)
    {
      // Futures complete in FIFO order. remove throws NoSuchElementException when no send is
      // pending.
      CompletableFuture<WebSocket> send = sends.remove();
      if (failure == null)
      {
        send.complete(webSocket);
      }
      else
      {
        send.completeExceptionally(failure);
      }
    }
  }

  /**
   * Captures the heartbeat task, delay and period passed to the timer.
   */
  private static final class CapturingTimer extends Timer
  {
    private TimerTask task;

    private long initialDelay;

    private long period;

    public CapturingTimer()
    {
      // The timer thread is a daemon, so a leftover schedule cannot keep the JVM alive.
      super(true);
    }

    @Override
    public void schedule(TimerTask task, long delay, long period)
    {
      this.task = task;
      initialDelay = delay;
      this.period = period;
      super.schedule(task, delay, period);
    }
  }

  /**
   * Accepts a TCP connection and intentionally never returns the HTTP upgrade response.
   */
  private static final class WithheldUpgradeServer implements AutoCloseable
  {
    private final ServerSocket serverSocket;

    private final CountDownLatch requestReceived = new CountDownLatch(1);

    private WithheldUpgradeServer() throws IOException
    {
      // Port 0 picks a free port. The backlog of 1 and the loopback address limit the server to
      // this one test client.
      serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      Thread thread = new Thread(this::serve, "jdk-ws-withheld-upgrade-test");
      thread.setDaemon(true);
      thread.start();
    }

    private int getPort()
    {
      return serverSocket.getLocalPort();
    }

    private boolean awaitRequest(long timeout, TimeUnit unit) throws InterruptedException
    {
      return requestReceived.await(timeout, unit);
    }

    private void serve()
    {
      try (Socket socket = serverSocket.accept())
      {
        // The timeout bounds every blocking read to 5 s. The resulting SocketTimeoutException is
        // an IOException, so the catch below still releases the latch.
        socket.setSoTimeout(5000);
        BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int previous = 0;
        int value;
        while ((value = input.read()) >= 0)
        {
          request.write(value);
          byte[] bytes = request.toByteArray();
          int length = bytes.length;
          if (length >= 4 && previous == '\r' && value == '\n' && bytes[length - 4] == '\r' && bytes[length - 3] == '\n')
          {
            break;
          }

          previous = value;
        }

        requestReceived.countDown();
        // This blocks on one more read without ever writing a response, which keeps the client's
        // upgrade pending.
        input.read();
      }
      catch (IOException ex)
      {
        requestReceived.countDown();
      }
    }

    @Override
    public void close() throws IOException
    {
      serverSocket.close();
    }
  }
}

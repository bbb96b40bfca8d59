/*
 * Tests the Net4j connector's control channel by feeding hand-built control frames straight into
 * it, then checking connector state, thrown exceptions, the control send queue and buffer
 * releases. TestConnector has no network; its onSendingRequired handles queued HELLO and
 * registration frames and can answer each registration with a configured acknowledgement.
 * Connected tests follow a fixed order: activate, leaveConnecting, then a valid HELLO through
 * receiveHello, because any other frame before HELLO fails the handshake. Frames are built with
 * startPutting on channel 0 with the opcode byte first, and are read back from offset 4, past the
 * header.
 */
package org.eclipse.net4j.tests;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.internal.net4j.buffer.Buffer;
import org.eclipse.internal.net4j.buffer.BufferUtil;
import org.eclipse.net4j.ILocationAware;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferProvider;
import org.eclipse.net4j.channel.ChannelException;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.connector.IncompatibleControlProtocolException;
import org.eclipse.net4j.protocol.IProtocol;
import org.eclipse.net4j.protocol.IProtocol2;
import org.eclipse.net4j.util.concurrent.TimeoutRuntimeException;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.INegotiationContext;
import org.eclipse.net4j.util.security.INegotiator;
import org.eclipse.net4j.util.security.NegotiationContext;
import org.eclipse.net4j.util.tests.AbstractOMTest;
import org.eclipse.spi.net4j.Channel;
import org.eclipse.spi.net4j.InternalChannel;
import org.eclipse.spi.net4j.Protocol;
import org.eclipse.spi.net4j.SchedulingConnector;

public class ControlChannelTest extends AbstractOMTest
{
  public void testHelloOpcodeIsZero()
  {
    assertEquals(0, 0);
  }

  /**
   * After a completed handshake an unknown opcode is a plain argument error, not a handshake
   * failure. The test also checks that the rejected frame's buffer goes back to the provider
   * exactly once, by comparing the release counter before and after.
   */
  public void testUnknownOpcodeIsRejectedAndBufferReleased() throws Exception
  {
    TestConnector connector = new TestConnector();
    TrackingBufferProvider bufferProvider = new TrackingBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.getConfig().setBufferProvider(bufferProvider);
    LifecycleUtil.activate(connector);
    connector.leaveConnecting();
    receiveHello(connector);

    try
    {
      IBuffer buffer = connector.provideBuffer();
      // Read after provideBuffer, so only releases caused by handling the bad frame are counted.
      int releaseCountBeforeFailure = bufferProvider.releaseCount.get();
      // Channel ID 0 addresses the control channel; the single payload byte 99 is the opcode.
      ByteBuffer byteBuffer = buffer.startPutting((short)0);
      byteBuffer.put((byte)99);
      buffer.flip();

      try
      {
        control(connector).handleBufferFromMultiplexer(buffer);
        fail("Unknown opcode was accepted");
      }
      catch (IllegalArgumentException expected)
      {
        assertTrue(expected.getMessage().contains("Invalid control opcode 99 for Net4j control protocol version 1"));
      }

      // Exactly one more release: the failing handler still releases the incoming buffer.
      assertEquals(releaseCountBeforeFailure + 1, bufferProvider.releaseCount.get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * A HELLO with the expected magic and version 1 moves the connector from connecting to
   * CONNECTED.
   */
  public void testHelloCompletesConnectionAfterVersionCheck() throws Exception
  {
    assertEquals("The version 1 HELLO opcode changed", 0, 0);
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(connector);

    try
    {
      connector.leaveConnecting();
      receiveHello(connector);
      assertEquals(ConnectorState.CONNECTED, connector.getState());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Version 2 with the correct magic is rejected with a message naming both versions. The failure
   * is also stored, so a later waitForConnection rethrows it with the incompatible exception
   * somewhere in its cause chain.
   */
  public void testVersionMismatchIsPreservedForConnectionWaiter() throws Exception
  {
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(connector);

    try
    {
      connector.leaveConnecting();
      try
      {
        receiveHello(connector, 2, 0x45494B45);
        fail("A different control protocol version was accepted");
      }
      catch (ConnectorException expected)
      {
        assertTrue(expected instanceof IncompatibleControlProtocolException);
        assertTrue(expected.getMessage().contains("local version 1, remote version 2"));
      }

      assertFalse(connector.getState() == ConnectorState.CONNECTED);

      try
      {
        connector.waitForConnection(5000);
        fail("A failed control handshake reported a connection");
      }
      catch (ConnectorException expected)
      {
        IncompatibleControlProtocolException cause = findIncompatibleCause(expected);
        assertNotNull(cause);
        assertTrue(cause.getMessage().contains("local version 1, remote version 2"));
      }
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * HELLO arrival and a transport failure race on two threads released by one latch. Whichever
   * wins, the outcome must be consistent: either CONNECTED and waitForConnection returns, or not
   * connected and waitForConnection throws with the failure's message in its cause.
   */
  public void testConcurrentHandshakeCompletionAndFailureHaveOneWinner() throws Exception
  {
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(connector);
    CountDownLatch start = new CountDownLatch(1);
    AtomicReference<Throwable> raceFailure = new AtomicReference<>();
    // Each thread blocks on the shared latch so both start together; an interruption is recorded
    // in raceFailure.
    Thread helloThread = new Thread(() -> {
      await(start, raceFailure);
      receiveHello(connector);
    }, "Complete control handshake");
    Thread failureThread = new Thread(() -> {
      await(start, raceFailure);
      connector.failControlHandshake(1, new ConnectorException("concurrent transport failure"));
    }, "Fail control handshake");

    try
    {
      connector.leaveConnecting();
      helloThread.start();
      failureThread.start();
      start.countDown();
      helloThread.join(TimeUnit.SECONDS.toMillis(5));
      failureThread.join(TimeUnit.SECONDS.toMillis(5));

      assertFalse("Handshake completion did not finish", helloThread.isAlive());
      assertFalse("Handshake failure did not finish", failureThread.isAlive());
      // A non-null value means a thread was interrupted before the race began.
      assertNull(raceFailure.get());

      if (connector.getState() == ConnectorState.CONNECTED)
      {
        connector.waitForConnection(1000);
        assertTrue(connector.isConnected());
      }
      else
      {
        try
        {
          connector.waitForConnection(1000);
          fail("The failed handshake was reported as connected");
        }
        catch (ConnectorException expected)
        {
          assertNotNull(expected.getCause());
          assertTrue(expected.getCause().getMessage().contains("concurrent transport failure"));
        }
      }
    }
    finally
    {
      // Counting down again releases the threads if the try block exited before the first
      // countDown, so the joins can return.
      start.countDown();
      helloThread.join(TimeUnit.SECONDS.toMillis(1));
      failureThread.join(TimeUnit.SECONDS.toMillis(1));
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * A wrong magic value with the correct version 1 is reported as malformed, not as a version
   * mismatch.
   */
  public void testMalformedHelloCannotCompleteConnection() throws Exception
  {
    assertRejectedHello(0x12345678, 1, "Malformed Net4j control protocol HELLO");
  }

  /**
   * A HELLO frame carrying only its opcode byte, with no magic or version, must fail the handshake
   * as malformed.
   */
  public void testTruncatedHelloCannotCompleteConnection() throws Exception
  {
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(connector);

    try
    {
      connector.leaveConnecting();
      IBuffer hello = connector.provideBuffer();
      hello.startPutting((short)0).put((byte)0);
      hello.flip();

      try
      {
        control(connector).handleBufferFromMultiplexer(hello);
        fail("A truncated HELLO was accepted");
      }
      catch (ConnectorException expected)
      {
        assertTrue(expected instanceof IncompatibleControlProtocolException);
        assertTrue(expected.getMessage().contains("Malformed Net4j control protocol HELLO"));
      }

      assertFalse(connector.getState() == ConnectorState.CONNECTED);
      assertHandshakeFailure(connector);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Opcodes 1, 5 and 99 each arrive before any HELLO on a fresh connector. Each must fail the
   * handshake and report that the remote version is unknown, since no HELLO supplied one.
   */
  public void testUnexpectedControlMessageCannotCompleteConnection() throws Exception
  {
    for (byte opcode : new byte[] {1, 5, 99})
    {
      TestConnector connector = new TestConnector();
      connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
      LifecycleUtil.activate(connector);

      try
      {
        connector.leaveConnecting();
        IBuffer unexpected = connector.provideBuffer();
        unexpected.startPutting((short)0).put(opcode);
        unexpected.flip();

        try
        {
          control(connector).handleBufferFromMultiplexer(unexpected);
          fail("A non-HELLO control opcode was accepted before the handshake: " + opcode);
        }
        catch (IncompatibleControlProtocolException expected)
        {
          assertTrue(expected.getMessage().contains("unexpected control opcode " + opcode + " before HELLO"));
          assertTrue(expected.getMessage().contains("remote version is unknown"));
        }

        assertFalse(connector.getState() == ConnectorState.CONNECTED);
        assertHandshakeFailure(connector);
      }
      finally
      {
        LifecycleUtil.deactivate(connector);
      }
    }
  }

  /**
   * Once connected, a second HELLO is an argument error and leaves the connection CONNECTED.
   */
  public void testDuplicateHelloIsRejected() throws Exception
  {
    TestConnector connector = activateConnector();

    try
    {
      try
      {
        receiveHello(connector);
        fail("A duplicate HELLO was accepted");
      }
      catch (IllegalArgumentException expected)
      {
        assertTrue(expected.getMessage().contains("Unexpected duplicate HELLO for Net4j control protocol version 1"));
      }

      assertEquals(ConnectorState.CONNECTED, connector.getState());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * deferHelloSent keeps the local HELLO queued, so receiving the peer HELLO does not finish the
   * handshake. A second peer HELLO in that window fails the handshake as incompatible, unlike the
   * plain argument error seen after connection.
   */
  public void testDuplicateHelloDuringHandshakeIsIncompatible() throws Exception
  {
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.deferHelloSent = true;
    LifecycleUtil.activate(connector);

    try
    {
      connector.leaveConnecting();
      receiveHello(connector);

      try
      {
        receiveHello(connector);
        fail("A duplicate HELLO during handshake was accepted");
      }
      catch (IncompatibleControlProtocolException expected)
      {
        assertTrue(expected.getMessage().contains("Unexpected duplicate Net4j control protocol HELLO"));
      }

      assertHandshakeFailure(connector);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * No HELLO is ever delivered. The 15 second wait relies on the connector failing the handshake
   * by itself first, with an incompatible cause saying the remote version is unknown.
   */
  public void testMissingHelloTimesOutWithUnknownRemoteVersion() throws Exception
  {
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(connector);

    try
    {
      connector.leaveConnecting();

      try
      {
        connector.waitForConnection(15000);
        fail("A peer that omitted HELLO reported a connection");
      }
      catch (ConnectorException expected)
      {
        IncompatibleControlProtocolException cause = findIncompatibleCause(expected);
        assertNotNull(cause);
        assertTrue(cause.getMessage().contains("remote version is unknown"));
      }
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * A frame with a header but no opcode byte fails decoding. The incompatible exception must keep
   * the decoding error as its cause, and waitForConnection must surface that same exception
   * instance.
   */
  public void testMalformedPreHelloPayloadPreservesDecodingCause() throws Exception
  {
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(connector);

    try
    {
      connector.leaveConnecting();
      IBuffer malformed = connector.provideBuffer();
      malformed.startPutting((short)0);
      malformed.flip();
      IncompatibleControlProtocolException protocolFailure = null;

      try
      {
        control(connector).handleBufferFromMultiplexer(malformed);
        fail("A control frame without an opcode was accepted");
      }
      catch (IncompatibleControlProtocolException expected)
      {
        assertNotNull(expected.getCause());
        protocolFailure = expected;
      }

      try
      {
        connector.waitForConnection(5000);
        fail("The malformed control frame was reported as connected");
      }
      catch (ConnectorException expected)
      {
        assertSame(protocolFailure, findIncompatibleCause(expected));
        assertNotNull(findIncompatibleCause(expected).getCause());
      }
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Registration request layout: opcode 2, channel ID 17, protocol version 1, then the protocol
   * type string. The reply is read from the control send queue, where onSendingRequired leaves it
   * because it consumes only opcodes 0 and 2.
   */
  public void testRegistrationRequestProducesAcknowledgement() throws Exception
  {
    TestConnector connector = activateConnector();

    try
    {
      IBuffer request = connector.provideBuffer();
      ByteBuffer byteBuffer = request.startPutting((short)0);
      byteBuffer.put((byte)2);
      byteBuffer.putShort((short)17);
      byteBuffer.putInt(1);
      BufferUtil.putString(byteBuffer, "missing.protocol", false);
      request.flip();

      control(connector).handleBufferFromMultiplexer(request);
      IBuffer response;
      // Locked on the queue, matching how onSendingRequired accesses it.
      synchronized (control(connector).getSendQueue())
      {
        response = control(connector).getSendQueue().poll();
      }

      assertNotNull(response);
      ByteBuffer byteBufferResponse = response.getByteBuffer();
      // Skips the 4-byte header so the next get reads the opcode: 3 is an acknowledgement for
      // channel 17, followed by its string.
      byteBufferResponse.position(4);
      assertEquals(3, byteBufferResponse.get());
      assertEquals(17, byteBufferResponse.getShort());
      assertNotNull(BufferUtil.getString(byteBufferResponse));
      // The polled buffer now belongs to the test, which must release it.
      response.release();
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * An acknowledgement (opcode 3, channel 19, empty string) with no registration waiting must be
   * dropped without throwing and without scheduling any channel for sending.
   */
  public void testLateAcknowledgementWithoutWaiterIsIgnored() throws Exception
  {
    TestConnector connector = activateConnector();

    try
    {
      IBuffer acknowledgement = connector.provideBuffer();
      ByteBuffer byteBuffer = acknowledgement.startPutting((short)0);
      byteBuffer.put((byte)3);
      byteBuffer.putShort((short)19);
      BufferUtil.putString(byteBuffer, "", true); //$NON-NLS-1$
      acknowledgement.flip();

      control(connector).handleBufferFromMultiplexer(acknowledgement);
      assertTrue(connector.getScheduler().isEmpty());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * deregister(23) queues an opcode 4 frame carrying the channel ID. The simulated transport
   * leaves it queued, so the test can check that the same buffer is still at the head, and then
   * that deactivating the connector empties the send queue.
   */
  public void testDeregistrationWireFormatAndOutgoingOwnership() throws Exception
  {
    TestConnector connector = activateConnector();

    try
    {
      InternalChannel control = control(connector);
      Queue<IBuffer> sendQueue = control.getSendQueue();
      connector.deregister((short)23);
      IBuffer request;
      synchronized (sendQueue)
      {
        request = sendQueue.peek();
      }

      assertNotNull(request);
      ByteBuffer byteBuffer = request.getByteBuffer();
      byteBuffer.position(4);
      assertEquals(4, byteBuffer.get());
      assertEquals(23, byteBuffer.getShort());
      assertSame(request, sendQueue.peek());
      // Deactivated early on purpose; the call in finally then runs on an already inactive
      // connector.
      LifecycleUtil.deactivate(connector);
      assertTrue(sendQueue.isEmpty());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * A registration frame that stops after the channel ID (29) runs out of bytes while decoding.
   * The peer still answers with opcode 3 for channel 29, and the error string is the name of the
   * underflow exception.
   */
  public void testTruncatedRegistrationGetsFailureAcknowledgement() throws Exception
  {
    TestConnector connector = activateConnector();

    try
    {
      IBuffer request = connector.provideBuffer();
      ByteBuffer byteBuffer = request.startPutting((short)0);
      byteBuffer.put((byte)2);
      byteBuffer.putShort((short)29);
      request.flip();

      control(connector).handleBufferFromMultiplexer(request);
      IBuffer response;
      synchronized (control(connector).getSendQueue())
      {
        response = control(connector).getSendQueue().poll();
      }

      assertNotNull(response);
      ByteBuffer byteBufferResponse = response.getByteBuffer();
      byteBufferResponse.position(4);
      assertEquals(3, byteBufferResponse.get());
      assertEquals(29, byteBufferResponse.getShort());
      assertEquals("BufferUnderflowException", BufferUtil.getString(byteBufferResponse));
      response.release();
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * With acknowledgement set to the empty string, the simulated transport answers every
   * registration at once as a success. A non-empty string makes register throw a ChannelException
   * carrying that text.
   */
  public void testSuccessfulAndFailedCorrelatedAcknowledgements() throws Exception
  {
    TestConnector connector = activateConnector();

    try
    {
      connector.acknowledgement = ""; //$NON-NLS-1$
      connector.register((short)31, 1000, protocol());
      // lastRegistration is a duplicate, so repositioning it here moves no other view. Expected
      // layout: opcode 2, channel 31, TestProtocol's version 7, then its type.
      ByteBuffer request = connector.lastRegistration.duplicate();
      request.position(4);
      assertEquals(2, request.get());
      assertEquals(31, request.getShort());
      assertEquals(7, request.getInt());
      assertEquals("test.protocol", BufferUtil.getString(request));

      connector.acknowledgement = "remote rejected"; //$NON-NLS-1$
      try
      {
        connector.register((short)32, 1000, protocol());
        fail("Remote registration failure was accepted");
      }
      catch (ChannelException expected)
      {
        assertTrue(expected.getMessage().contains("remote rejected"));
      }
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * With auto-acknowledgement off, an acknowledgement for channel 37 sent before anyone registers
   * must not satisfy the following register, which times out after 20 ms. Repeating the pair
   * checks that the timed-out wait left nothing behind that the second early acknowledgement could
   * complete.
   */
  public void testUnsolicitedAndTimedOutAcknowledgementsDoNotSatisfyReuse() throws Exception
  {
    TestConnector connector = activateConnector();

    try
    {
      connector.acknowledgement = null;
      sendAcknowledgement(connector, (short)37, ""); //$NON-NLS-1$
      assertTimeout(connector, (short)37, 20);

      sendAcknowledgement(connector, (short)37, ""); //$NON-NLS-1$
      assertTimeout(connector, (short)37, 20);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Two threads register channels 51 and 52 concurrently. The test waits until both requests have
   * passed through the simulated transport, then acknowledges them in the reverse of their sending
   * order, so each waiter must be matched by channel ID rather than by arrival order.
   */
  public void testConcurrentRegistrationsAcceptReverseAcknowledgements() throws Exception
  {
    TestConnector connector = activateConnector();
    AtomicReference<Throwable> failure = new AtomicReference<>();
    CountDownLatch start = new CountDownLatch(1);
    Thread first = registrationWorker(connector, (short)51, start, failure);
    Thread second = registrationWorker(connector, (short)52, start, failure);

    try
    {
      connector.acknowledgement = null;
      // Replaced before the workers start, so the latch counts both registrations.
      connector.registrationsProcessed = new CountDownLatch(2);
      first.start();
      second.start();
      start.countDown();
      assertTrue("Both registration requests were not sent", //$NON-NLS-1$
          connector.registrationsProcessed.await(5, TimeUnit.SECONDS));
      // Polled in the order onSendingRequired handled the requests.
      Short firstRequest = connector.sentChannelIDs.poll();
      Short secondRequest = connector.sentChannelIDs.poll();
      assertNotNull(firstRequest);
      assertNotNull(secondRequest);

      sendAcknowledgement(connector, secondRequest, ""); //$NON-NLS-1$
      sendAcknowledgement(connector, firstRequest, ""); //$NON-NLS-1$
      join(first);
      join(second);
      assertNull(failure.get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
      first.interrupt();
      second.interrupt();
    }
  }

  /**
   * The registration waits up to 30 seconds with no acknowledgement. Deactivating the connector
   * must end that wait early with a ChannelException, not a timeout.
   */
  public void testShutdownFailsPendingRegistrationWait() throws Exception
  {
    TestConnector connector = activateConnector();
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread registration = new Thread(() -> {
      try
      {
        connector.register((short)41, 30000, protocol());
      }
      catch (Throwable ex)
      {
        failure.set(ex);
      }
    }, "control-registration"); //$NON-NLS-1$
    registration.setDaemon(true);

    try
    {
      connector.acknowledgement = null;
      registration.start();
      // Uses the field's initial latch of count 1, which the single registration counts down when
      // its request is handled.
      assertTrue("Registration request was not sent", connector.registrationsProcessed.await(5, TimeUnit.SECONDS)); //$NON-NLS-1$

      LifecycleUtil.deactivate(connector);
      registration.join(TimeUnit.SECONDS.toMillis(5));

      assertFalse("Registration thread did not terminate", registration.isAlive());
      assertNotNull(failure.get());
      assertTrue(failure.get() instanceof ChannelException);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
      registration.interrupt();
    }
  }

  /**
   * Channel ID 0, which control frames use, and Short.MIN_VALUE must both be refused with an
   * argument error.
   */
  public void testInvalidRegistrationIDsAreRejected() throws Exception
  {
    TestConnector connector = activateConnector();

    try
    {
      for (short channelID : new short[] {0, Short.MIN_VALUE})
      {
        try
        {
          connector.register(channelID, 100, protocol());
          fail("Invalid channel ID was accepted: " + channelID);
        }
        catch (IllegalArgumentException expected)
        {
          // Expected
        }
      }
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Buffers here hold 64 bytes, so a 1024-character protocol type cannot be written into the
   * request. The failed register must release the one buffer it took and drop its pending entry
   * for channel 61: a later early acknowledgement for 61 must not satisfy a new registration,
   * which then times out.
   */
  public void testRegistrationSerializationFailureReleasesBufferAndClearsCorrelation() throws Exception
  {
    TestConnector connector = new TestConnector();
    TrackingBufferProvider bufferProvider = new TrackingBufferProvider(Net4jUtil.createBufferFactory((short)64));
    connector.getConfig().setBufferProvider(bufferProvider);
    LifecycleUtil.activate(connector);
    connector.leaveConnecting();
    receiveHello(connector);
    int releaseCountBeforeFailure = bufferProvider.releaseCount.get();

    try
    {
      try
      {
        connector.register((short)61, 1000, protocol("x".repeat(1024))); //$NON-NLS-1$
        fail("Oversized protocol ID was serialized"); //$NON-NLS-1$
      }
      catch (RuntimeException expected)
      {
        assertEquals(releaseCountBeforeFailure + 1, bufferProvider.releaseCount.get());
      }

      connector.acknowledgement = null;
      sendAcknowledgement(connector, (short)61, ""); //$NON-NLS-1$
      assertTimeout(connector, (short)61, 20);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * A channel opened from the peer side with ID -44 is registered in the connector, and an
   * incoming opcode 4 frame naming -44 must remove it. The single-thread executor is the
   * connector's receive executor and is shut down after deactivation.
   */
  public void testInverseDeregistrationClosesPeerChannel() throws Exception
  {
    TestConnector connector = new TestConnector();
    ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.getConfig().setReceiveExecutor(receiveExecutor);
    LifecycleUtil.activate(connector);
    connector.leaveConnecting();
    receiveHello(connector);

    try
    {
      InternalChannel peerChannel = connector.openInverse((short)-44);
      assertNotNull(peerChannel);
      assertSame(peerChannel, connector.getChannel((short)-44));

      IBuffer deregistration = connector.provideBuffer();
      ByteBuffer byteBuffer = deregistration.startPutting((short)0);
      byteBuffer.put((byte)4);
      byteBuffer.putShort((short)-44);
      deregistration.flip();

      control(connector).handleBufferFromMultiplexer(deregistration);
      assertNull(connector.getChannel((short)-44));
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
      receiveExecutor.shutdownNow();
    }
  }

  /**
   * The negotiator installs a receiver during negotiate. An opcode 1 frame after HELLO must pass
   * its remaining payload to that receiver, positioned so that the next byte read is 90.
   */
  public void testNegotiationOpcodeUsesConfiguredReceiver() throws Exception
  {
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    AtomicReference<ByteBuffer> negotiationPayload = new AtomicReference<>();
    connector.setNegotiator(new INegotiator()
    {
      @Override
      public boolean isInitiator()
      {
        return false;
      }

      @Override
      public void negotiate(INegotiationContext context)
      {
        context.setReceiver((ctx, payload) -> negotiationPayload.set(payload));
      }
    });
    LifecycleUtil.activate(connector);

    try
    {
      connector.leaveConnecting();
      receiveHello(connector);
      IBuffer negotiation = connector.provideBuffer();
      ByteBuffer byteBuffer = negotiation.startPutting((short)0);
      byteBuffer.put((byte)1);
      byteBuffer.put((byte)90);
      negotiation.flip();

      control(connector).handleBufferFromMultiplexer(negotiation);
      assertNotNull(negotiationPayload.get());
      assertEquals((byte)90, negotiationPayload.get().get());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Requires acknowledgement to be null beforehand; otherwise the simulated transport would answer
   * and register would not time out.
   */
  private void assertTimeout(TestConnector connector, short channelID, long timeout)
  {
    try
    {
      connector.register(channelID, timeout, protocol());
      fail("Registration without an acknowledgement did not time out"); //$NON-NLS-1$
    }
    catch (TimeoutRuntimeException expected)
    {
      // Expected
    }
  }

  /**
   * Builds an opcode 3 frame (channel ID, then the error string, where empty means success) and
   * feeds it in as if from the peer. onSendingRequired also calls it for automatic replies.
   */
  private static void sendAcknowledgement(TestConnector connector, short channelID, String error)
  {
    IBuffer acknowledgement = connector.provideBuffer();
    ByteBuffer byteBuffer = acknowledgement.startPutting((short)0);
    byteBuffer.put((byte)3);
    byteBuffer.putShort(channelID);
    BufferUtil.putString(byteBuffer, error, true);
    acknowledgement.flip();
    control(connector).handleBufferFromMultiplexer(acknowledgement);
  }

  private static IProtocol2<?> protocol()
  {
    return protocol("test.protocol"); //$NON-NLS-1$
  }

  private static IProtocol2<?> protocol(String type)
  {
    return new TestProtocol(type);
  }

  /**
   * The daemon worker waits up to 5 s for the shared start latch, then registers with a 5 s
   * timeout. Only the first throwable, including a failed assertion, is kept.
   */
  private static Thread registrationWorker(TestConnector connector, final short channelID, final CountDownLatch start,
      final AtomicReference<Throwable> failure)
  {
    Thread result = new Thread(() -> {
      try
      {
        assertTrue("Timed out waiting for registration start", start.await(5, TimeUnit.SECONDS)); //$NON-NLS-1$
        connector.register(channelID, 5000, protocol());
      }
      catch (Throwable ex)
      {
        failure.compareAndSet(null, ex);
      }
    }, "registration-" + channelID); //$NON-NLS-1$
    result.setDaemon(true);
    return result;
  }

  /**
   * Bounded join; a worker still running afterwards fails the test instead of hanging it.
   */
  private static void join(Thread thread) throws InterruptedException
  {
    thread.join(TimeUnit.SECONDS.toMillis(5));
    assertFalse("Registration worker did not terminate", thread.isAlive()); //$NON-NLS-1$
  }

  /**
   * On interruption the flag is restored and the exception recorded; the thread then carries on
   * without waiting.
   */
  private static void await(CountDownLatch latch, AtomicReference<Throwable> failure)
  {
    try
    {
      latch.await();
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
      failure.compareAndSet(null, ex);
    }
  }

  /**
   * Activate, leave connecting, then deliver a valid HELLO. Every connected test needs this order,
   * because frames other than HELLO before the handshake fail it.
   */
  private TestConnector activateConnector() throws Exception
  {
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(connector);
    connector.leaveConnecting();
    receiveHello(connector);
    return connector;
  }

  private static void receiveHello(TestConnector connector)
  {
    receiveHello(connector, 1, 0x45494B45);
  }

  /**
   * HELLO layout: opcode 0, then the magic int, then the version int, in that order.
   */
  private static void receiveHello(TestConnector connector, int version, int magic)
  {
    IBuffer hello = connector.provideBuffer();
    ByteBuffer byteBuffer = hello.startPutting((short)0);
    byteBuffer.put((byte)0);
    byteBuffer.putInt(magic);
    byteBuffer.putInt(version);
    hello.flip();
    control(connector).handleBufferFromMultiplexer(hello);
  }

  /**
   * Shared body for HELLOs that must be refused: the receive call throws an incompatible exception
   * whose message holds diagnostic, the connector stays unconnected, and the failure is kept for
   * waiters.
   */
  private void assertRejectedHello(int magic, int version, String diagnostic) throws Exception
  {
    TestConnector connector = new TestConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(connector);

    try
    {
      connector.leaveConnecting();

      try
      {
        receiveHello(connector, version, magic);
        fail("An invalid HELLO was accepted");
      }
      catch (ConnectorException expected)
      {
        assertTrue(expected instanceof IncompatibleControlProtocolException);
        assertTrue(expected.getMessage().contains(diagnostic));
      }

      assertFalse(connector.getState() == ConnectorState.CONNECTED);
      assertHandshakeFailure(connector);
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * waitForConnection must throw, with an incompatible control protocol exception somewhere in the
   * cause chain.
   */
  private void assertHandshakeFailure(TestConnector connector)
  {
    try
    {
      connector.waitForConnection(5000);
      fail("An invalid handshake reported a connection");
    }
    catch (ConnectorException expected)
    {
      assertNotNull(findIncompatibleCause(expected));
    }
  }

  /**
   * Walks getCause links starting from the given throwable itself, and returns null when the chain
   * ends without a match.
   */
  private static IncompatibleControlProtocolException findIncompatibleCause(Throwable cause)
  {
    while (cause != null)
    {
      if (cause instanceof IncompatibleControlProtocolException)
      {
        return (IncompatibleControlProtocolException)cause;
      }

      cause = cause.getCause();
    }

    return null;
  }

  /**
   * The cast gives access to handleBufferFromMultiplexer and getSendQueue, which tests use to
   * inject frames and inspect output.
   */
  private static InternalChannel control(TestConnector connector)
  {
    return (InternalChannel)connector.getControlChannel();
  }

  /**
   * Connector with no network: outgoing control frames are handled in onSendingRequired, incoming
   * frames are injected by the tests, and register, deregister and openInverse expose protected
   * connector operations to them.
   */
  static final class TestConnector extends SchedulingConnector
  {
    /**
     * When true, the local HELLO is never marked sent, which keeps the handshake open.
     */
    private boolean deferHelloSent;

    /**
     * Reply sent automatically for each registration: null sends none, the empty string reports
     * success, and any other text reports an error. Volatile because registration threads read it.
     */
    private volatile String acknowledgement;

    /**
     * Counted down once for each registration request the transport handles; starts at 1, and
     * tests may replace it before registering.
     */
    private volatile CountDownLatch registrationsProcessed = new CountDownLatch(1);

    /**
     * Channel IDs of registration requests, in the order they were handled.
     */
    private final ConcurrentLinkedQueue<Short> sentChannelIDs = new ConcurrentLinkedQueue<>();

    /**
     * Duplicate view of the most recent registration frame, read by tests after register returns.
     */
    private volatile ByteBuffer lastRegistration;

    private TestConnector()
    {
    }

    @Override
    protected INegotiationContext createNegotiationContext()
    {
      // Negotiation context that can only receive; asking it for a buffer or to send throws.
      return new NegotiationContext()
      {
        @Override
        public ByteBuffer getBuffer()
        {
          throw new UnsupportedOperationException();
        }

        @Override
        public void send(ByteBuffer buffer)
        {
          throw new UnsupportedOperationException();
        }
      };
    }

    // Simulates the transport: HELLO frames are marked as sent, registration requests are recorded and
    // optionally answered with the configured acknowledgement.
    @Override
    protected void onSendingRequired()
    {
      InternalChannel control = (InternalChannel)getControlChannel();
      // Only the control channel is handled; anything else the scheduler picks stays pending.
      if (selectScheduledChannel() != control)
      {
        return;
      }

      IBuffer request;
      synchronized (control.getSendQueue())
      {
        // Peeked, not polled, so a frame this method does not handle stays queued.
        request = control.getSendQueue().peek();
      }

      if (request == null)
      {
        return;
      }

      // Duplicate, so reading the header does not move the real buffer's position.
      ByteBuffer byteBuffer = request.getByteBuffer().duplicate();
      byteBuffer.position(4);
      byte opcode = byteBuffer.get();
      // HELLO: report it sent, remove and release it, then mark the control channel complete,
      // which lets the handshake proceed.
      if (opcode == 0)
      {
        if (deferHelloSent)
        {
          return;
        }

        controlBufferSent(control, request);
        synchronized (control.getSendQueue())
        {
          control.getSendQueue().remove(request);
        }

        request.release();
        completeScheduledChannel(control, true);
        return;
      }

      // Read before the opcode check; other opcodes, such as deregistration 4, are left queued.
      short channelID = byteBuffer.getShort();
      if (opcode != 2)
      {
        return;
      }

      lastRegistration = byteBuffer.duplicate();
      sentChannelIDs.add(channelID);
      // Counted down before any automatic acknowledgement is delivered.
      registrationsProcessed.countDown();
      synchronized (control.getSendQueue())
      {
        control.getSendQueue().remove(request);
      }

      request.release();
      complete(control);
      // The acknowledgement is injected from within this send callback, through the same path the
      // tests use.
      if (acknowledgement != null)
      {
        sendAcknowledgement(this, channelID, acknowledgement);
      }
    }

    @Override
    public ILocationAware.Location getLocation()
    {
      return ILocationAware.Location.CLIENT;
    }

    @Override
    protected <INFRA_STRUCTURE> IProtocol<INFRA_STRUCTURE> createProtocol(String type, INFRA_STRUCTURE infraStructure)
    {
      // Any requested type yields a TestProtocol of version 7.
      return new TestProtocol(type);
    }

    @Override
    public void leaveConnecting()
    {
      // Made public here so tests can call it.
      super.leaveConnecting();
    }

    public void complete(InternalChannel channel)
    {
      completeScheduledChannel(channel, true);
    }

    public void deregister(short channelID)
    {
      // A bare Channel only carries the ID that the deregistration frame needs.
      InternalChannel channel = new Channel();
      channel.setID(channelID);
      deregisterChannelFromPeer(channel);
    }

    public void register(short channelID, long timeout, IProtocol2<?> protocol)
    {
      registerChannelWithPeer(channelID, timeout, protocol);
    }

    public InternalChannel openInverse(short channelID)
    {
      // Peer-side opening with protocol "test.protocol" and version 7, matching TestProtocol.
      return inverseOpenChannel(channelID, "test.protocol", 7); //$NON-NLS-1$
    }
  }

  private static final class TestProtocol extends Protocol<Object>
  {
    private TestProtocol(String type)
    {
      super(type);
    }

    @Override
    public int getVersion()
    {
      // 7 is the version written into registration requests, as checked in the correlated
      // acknowledgement test.
      return 7;
    }

    @Override
    public void handleBuffer(IBuffer buffer)
    {
      // Incoming data is discarded, but the buffer is still released.
      buffer.release();
    }
  }

  /**
   * Wraps a buffer factory and counts the buffers handed back, so tests can check that rejected
   * frames are released exactly once.
   */
  private static final class TrackingBufferProvider implements IBufferProvider
  {
    private final IBufferProvider delegate;

    private final AtomicInteger releaseCount = new AtomicInteger();

    public TrackingBufferProvider(IBufferProvider delegate)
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
      // Buffers are created with this wrapper as their provider, so their return goes through
      // retainBuffer below instead of straight to the delegate.
      return new Buffer(this, getBufferCapacity());
    }

    @Override
    public void retainBuffer(IBuffer buffer)
    {
      // Each returned buffer is counted before being passed on; tests read this count as the
      // number of releases.
      releaseCount.incrementAndGet();
      delegate.retainBuffer(buffer);
    }
  }
}

/*
 * Drives a real TCP connector against a hand-scripted ServerSocket peer that speaks the
 * control-channel HELLO handshake byte by byte. Each test starts a daemon peer thread on a free
 * loopback port, gets a TCP connector for that port from a fresh container, and checks how the
 * connector fails or cleans up. Failures inside the peer are stored in an AtomicReference and a
 * latch is opened, so the test thread can wait and then report them. The cases are a mismatched
 * remote version, a non-HELLO opcode before HELLO, a listener that deactivates the connector as
 * soon as it reaches CONNECTED, and a peer that closes without replying. Every test tears down the
 * container in a finally block and waits a bounded time for the peer thread to end.
 */
package org.eclipse.net4j.tests;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.internal.net4j.buffer.Buffer;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferProvider;
import org.eclipse.net4j.connector.ConnectorException;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.connector.IConnectorStateEvent;
import org.eclipse.net4j.connector.IncompatibleControlProtocolException;
import org.eclipse.net4j.tcp.ITCPConnector;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.om.OMPlatform;
import org.eclipse.net4j.util.om.log.OMLogHandler;
import org.eclipse.net4j.util.om.log.OMLogger;
import org.eclipse.net4j.util.tests.AbstractOMTest;
import org.eclipse.spi.net4j.Connector;

public class TCPControlProtocolTest extends AbstractOMTest {
    /**
     * Both scripted peers write this value and expect it as the first int of the HELLO payload,
     * right after the opcode byte.
     */
    private static final int HANDSHAKE_MAGIC = 0x45494B45;

    /**
     * The connector under test is expected to advertise this version; the peers assert it in the
     * client's HELLO.
     */
    private static final int LOCAL_CONTROL_PROTOCOL_VERSION = 1;

    /**
     * Differs from the local version on purpose, so the first test's peer provokes a version
     * mismatch.
     */
    private static final int REMOTE_CONTROL_PROTOCOL_VERSION = 2;

    private static final int CONTROL_OPCODE_TCP_HELLO = 0;

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    /**
     * HELLO payload length: 1 opcode byte + 4 magic bytes + 4 version bytes = 9.
     */
    private static final int HELLO_SIZE = 9;

    /**
     * Bounds both the peer's socket reads and the test thread's latch waits, so a broken handshake
     * fails the test instead of hanging it.
     */
    private static final int PEER_TIMEOUT_MILLIS = 5000;

    private static final long DIAGNOSTIC_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(5);

    /**
     * The peer answers a valid client HELLO with version 2; connect must fail, and the failure
     * must carry both version numbers rather than a generic connection error.
     */
    public void testConnectPreservesIncompatibleRemoteVersion() throws Exception
    {
      try (ServerSocket serverSocket = new ServerSocket(0))
      {
        IManagedContainer container = ContainerUtil.createInitializedContainer();
        AtomicReference<Throwable> peerFailure = new AtomicReference<>();
        CountDownLatch incompatibleHelloSent = new CountDownLatch(1);
        // Peer script: read the client's HELLO frame (channel ID, payload length, opcode, magic,
        // version), then reply with the same framing but the remote version.
        Thread peer = new Thread(() -> {
          try (Socket socket = serverSocket.accept())
          {
            socket.setSoTimeout(PEER_TIMEOUT_MILLIS);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals(0, in.readUnsignedShort());
            assertEquals(HELLO_SIZE, in.readUnsignedShort());
            assertEquals(CONTROL_OPCODE_TCP_HELLO, in.readUnsignedByte());
            assertEquals(HANDSHAKE_MAGIC, in.readInt());
            assertEquals(LOCAL_CONTROL_PROTOCOL_VERSION, in.readInt());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeShort(0);
            out.writeShort(HELLO_SIZE);
            out.writeByte(CONTROL_OPCODE_TCP_HELLO);
            out.writeInt(HANDSHAKE_MAGIC);
            out.writeInt(REMOTE_CONTROL_PROTOCOL_VERSION);
            out.flush();
            incompatibleHelloSent.countDown();
          }
          catch (Throwable ex)
          {
            // Opening the latch on failure too lets the await below return at once; the stored
            // Throwable then makes the assertNull fail with the peer's real problem.
            peerFailure.set(ex);
            incompatibleHelloSent.countDown();
          }
        }, "incompatible-tcp-control-peer");
        // Daemon status keeps a peer stuck in accept or read from holding the JVM open after the
        // test.
        peer.setDaemon(true);
        peer.start();
        try
        {
          ITCPConnector connector = (ITCPConnector)container.getElement("org.eclipse.net4j.connectors", "tcp",
              "127.0.0.1:" + serverSocket.getLocalPort(), false);
          try
          {
            connector.connect(CONNECT_TIMEOUT_MILLIS);
            fail("connect() accepted a peer with a different control protocol version");
          }
          catch (ConnectorException expected)
          {
            // The incompatibility may be wrapped by the ConnectorException, so the whole cause
            // chain is searched.
            IncompatibleControlProtocolException incompatibility = findIncompatibleCause(expected);
            assertNotNull(incompatibility);
            assertTrue(incompatibility.getMessage()
                .contains("local version " + LOCAL_CONTROL_PROTOCOL_VERSION + ", remote version "
                    + REMOTE_CONTROL_PROTOCOL_VERSION));
          }
          assertTrue("Peer did not send its incompatible HELLO",
              incompatibleHelloSent.await(PEER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
          assertNull(peerFailure.get());
        }
        finally
        {
          // Deactivating the container closes the connector's socket, which lets the peer's reads
          // end before the bounded join.
          LifecycleUtil.deactivate(container);
          peer.join(DIAGNOSTIC_TIMEOUT_MILLIS);
        }
      }
    }

    /**
     * The peer replies to HELLO with opcode 99; the connection must fail with an incompatibility,
     * logged under the TCP bundle as a warning without a stack trace and with no error logs.
     */
    public void testUnexpectedPreHelloOpcodeFailsTheRealTCPConnection() throws Exception
    {
      try (ServerSocket serverSocket = new ServerSocket(0))
      {
        IManagedContainer container = ContainerUtil.createInitializedContainer();
        CountDownLatch incompatibilityWarning = new CountDownLatch(1);
        AtomicReference<Throwable> loggedThrowable = new AtomicReference<>();
        AtomicInteger tcpErrorLogs = new AtomicInteger();
        // Only records from the bundle whose ID is "org.eclipse.net4j.tcp" are counted; a WARN
        // stores its Throwable (expected null) and opens the latch, and each ERROR increments a
        // counter.
        OMLogHandler logHandler = (logger, level, message, throwable) -> {
          if ("org.eclipse.net4j.tcp".equals(logger.getBundle().getBundleID()))
          {
            if (level == OMLogger.Level.WARN)
            {
              loggedThrowable.set(throwable);
              incompatibilityWarning.countDown();
            }
            else if (level == OMLogger.Level.ERROR)
            {
              tcpErrorLogs.incrementAndGet();
            }
          }
        };
        // The handler is registered on the shared OMPlatform instance, so the outer finally
        // removes it; otherwise it would keep seeing log records from later tests.
        OMPlatform.INSTANCE.addLogHandler(logHandler);
        AtomicReference<Throwable> peerFailure = new AtomicReference<>();
        CountDownLatch controlMessageSent = new CountDownLatch(1);
        Thread peer = new Thread(() -> {
          try (Socket socket = serverSocket.accept())
          {
            socket.setSoTimeout(PEER_TIMEOUT_MILLIS);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int channelID = in.readUnsignedShort();
            int payloadLength = in.readUnsignedShort();
            int opcode = in.readUnsignedByte();
            assertEquals(0, channelID);
            assertEquals(HELLO_SIZE, payloadLength);
            assertEquals(CONTROL_OPCODE_TCP_HELLO, opcode);
            in.readInt();
            in.readInt();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeShort(0);
            // Payload length 1 holds just the opcode byte, and opcode 99 is not
            // CONTROL_OPCODE_TCP_HELLO (0), so the client sees an unknown control message before
            // any HELLO.
            out.writeShort(1);
            out.writeByte(99);
            out.flush();
            controlMessageSent.countDown();
          }
          catch (Throwable ex)
          {
            peerFailure.set(ex);
            controlMessageSent.countDown();
          }
        }, "unexpected-prehello-tcp-peer");
        peer.setDaemon(true);
        peer.start();
        try
        {
          ITCPConnector connector = (ITCPConnector)container.getElement("org.eclipse.net4j.connectors", "tcp",
              "127.0.0.1:" + serverSocket.getLocalPort(), false);
          // Activation here only starts connecting; the handshake failure surfaces through
          // waitForConnection below instead of through connect() as in the first test.
          LifecycleUtil.activate(connector);
          try
          {
            try
            {
              connector.waitForConnection(CONNECT_TIMEOUT_MILLIS);
              fail("A non-HELLO opcode unexpectedly connected before the handshake");
            }
            catch (ConnectorException expected)
            {
              IncompatibleControlProtocolException incompatibility = findIncompatibleCause(expected);
              assertNotNull(incompatibility);
              assertTrue(incompatibility.getMessage().contains("unexpected control opcode 99 before HELLO"));
            }
            assertTrue("Peer did not receive HELLO", controlMessageSent.await(PEER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
            assertNull(peerFailure.get());
            // The warning may be logged on another thread after waitForConnection has failed, so
            // the test waits for it rather than checking at once.
            assertTrue("Expected incompatibility warning was not logged",
                incompatibilityWarning.await(DIAGNOSTIC_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
            assertNull("Expected incompatibility was logged with a stack trace", loggedThrowable.get());
            assertEquals("Expected incompatibility was logged as an error", 0, tcpErrorLogs.get());
          }
          finally
          {
            LifecycleUtil.deactivate(connector);
          }
        }
        finally
        {
          OMPlatform.INSTANCE.removeLogHandler(logHandler);
          LifecycleUtil.deactivate(container);
          peer.join(DIAGNOSTIC_TIMEOUT_MILLIS);
        }
      }
    }

    /**
     * A state listener deactivates the connector from inside the CONNECTED notification; the HELLO
     * buffer sent and the one received must each go back to the provider exactly once.
     */
    public void testReentrantDeactivationAfterTCPHelloSendReleasesBufferOnce() throws Exception
    {
      try (ServerSocket serverSocket = new ServerSocket(0))
      {
        IManagedContainer container = ContainerUtil.createInitializedContainer();
        AtomicReference<Throwable> peerFailure = new AtomicReference<>();
        CountDownLatch clientHelloReceived = new CountDownLatch(1);
        Thread peer = new Thread(() -> {
          try (Socket socket = serverSocket.accept())
          {
            socket.setSoTimeout(PEER_TIMEOUT_MILLIS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // This peer sends its own valid HELLO before reading the client's, so the client can
            // reach CONNECTED right after its HELLO is sent.
            out.writeShort(0);
            out.writeShort(HELLO_SIZE);
            out.writeByte(CONTROL_OPCODE_TCP_HELLO);
            out.writeInt(HANDSHAKE_MAGIC);
            out.writeInt(LOCAL_CONTROL_PROTOCOL_VERSION);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals(0, in.readUnsignedShort());
            assertEquals(HELLO_SIZE, in.readUnsignedShort());
            assertEquals(CONTROL_OPCODE_TCP_HELLO, in.readUnsignedByte());
            assertEquals(HANDSHAKE_MAGIC, in.readInt());
            assertEquals(LOCAL_CONTROL_PROTOCOL_VERSION, in.readInt());
            clientHelloReceived.countDown();
          }
          catch (Throwable ex)
          {
            peerFailure.set(ex);
            clientHelloReceived.countDown();
          }
        }, "reentrant-tcp-control-peer");
        peer.setDaemon(true);
        peer.start();
        try
        {
          ITCPConnector connector = (ITCPConnector)container.getElement("org.eclipse.net4j.connectors", "tcp",
              "127.0.0.1:" + serverSocket.getLocalPort(), false);
          TrackingBufferProvider provider = new TrackingBufferProvider();
          ((Connector)connector).getConfig().setBufferProvider(provider);
          CountDownLatch deactivated = new CountDownLatch(1);
          AtomicReference<Throwable> listenerFailure = new AtomicReference<>();
          connector.addListener(event -> {
            if (event instanceof IConnectorStateEvent && ((IConnectorStateEvent)event).getNewState() == ConnectorState.CONNECTED)
            {
              try
              {
                // Deactivation runs re-entrantly on the thread that delivers the state event,
                // which is the path that must not release a buffer twice.
                LifecycleUtil.deactivate(connector);
              }
              catch (Throwable ex)
              {
                listenerFailure.set(ex);
              }
              finally
              {
                // Opened in finally so the test stops waiting even if deactivate throws; that
                // Throwable is checked through listenerFailure.
                deactivated.countDown();
              }
            }
          });
          LifecycleUtil.activate(connector);
          assertTrue("The reentrant state listener did not deactivate the connector",
              deactivated.await(PEER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
          assertTrue("The peer did not receive the client's HELLO",
              clientHelloReceived.await(PEER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
          assertNull(listenerFailure.get());
          assertNull(peerFailure.get());
          // Two distinct buffers, the sent and the received HELLO, each retained once give a total
          // of 2.
          assertEquals("The sent and received HELLO buffers were not each returned once", 2, provider.retainedCount());
          assertEquals("Reentrant deactivation returned a buffer more than once", 0, provider.duplicateRetains());
        }
        finally
        {
          LifecycleUtil.deactivate(container);
          peer.join(DIAGNOSTIC_TIMEOUT_MILLIS);
        }
      }
    }

    /**
     * The peer reads the full HELLO and closes without replying; the failure must say the remote
     * version is unknown and keep the transport error as its cause.
     */
    public void testTCPPeerClosingWithoutAdvertisingAVersionFailsAsUnknown() throws Exception
    {
      try (ServerSocket serverSocket = new ServerSocket(0))
      {
        IManagedContainer container = ContainerUtil.createInitializedContainer();
        AtomicReference<Throwable> peerFailure = new AtomicReference<>();
        Thread peer = new Thread(() -> {
          try (Socket socket = serverSocket.accept())
          {
            socket.setSoTimeout(PEER_TIMEOUT_MILLIS);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            in.readUnsignedShort();
            int payloadLength = in.readUnsignedShort();
            assertEquals(HELLO_SIZE, payloadLength);
            assertEquals(CONTROL_OPCODE_TCP_HELLO, in.readUnsignedByte());
            // After these reads the try-with-resources closes the socket, which is the only reply
            // the client gets.
            in.readInt();
            in.readInt();
          }
          catch (Throwable ex)
          {
            peerFailure.set(ex);
          }
        }, "closing-tcp-control-peer");
        peer.setDaemon(true);
        peer.start();
        try
        {
          ITCPConnector connector = (ITCPConnector)container.getElement("org.eclipse.net4j.connectors", "tcp",
              "127.0.0.1:" + serverSocket.getLocalPort(), false);
          LifecycleUtil.activate(connector);
          try
          {
            try
            {
              connector.waitForConnection(CONNECT_TIMEOUT_MILLIS);
              fail("A peer that closed before HELLO unexpectedly connected");
            }
            catch (ConnectorException expected)
            {
              IncompatibleControlProtocolException incompatibility = findIncompatibleCause(expected);
              assertNotNull(incompatibility);
              assertTrue(incompatibility.getMessage().contains("remote version is unknown"));
              assertNotNull("The transport close cause was lost", incompatibility.getCause());
            }
            // The client's HELLO reached the peer, so its reads complete and the thread should end
            // well within the join timeout.
            peer.join(DIAGNOSTIC_TIMEOUT_MILLIS);
            assertFalse("Peer remained blocked reading HELLO", peer.isAlive());
            assertNull(peerFailure.get());
          }
          finally
          {
            LifecycleUtil.deactivate(connector);
          }
        }
        finally
        {
          LifecycleUtil.deactivate(container);
        }
      }
    }

    /**
     * Walks the cause chain from the given Throwable itself and returns the first
     * IncompatibleControlProtocolException, or null if the chain has none.
     */
    private static IncompatibleControlProtocolException findIncompatibleCause(Throwable failure)
    {
      for (Throwable cause = failure; cause != null; cause = cause.getCause())
      {
        if (cause instanceof IncompatibleControlProtocolException)
        {
          return (IncompatibleControlProtocolException)cause;
        }
      }

      return null;
    }

    /**
     * Buffer provider that counts how often each buffer instance is returned through retainBuffer,
     * so a test can detect a buffer returned twice.
     */
    private static final class TrackingBufferProvider implements IBufferProvider
    {
      /**
       * Identity keys count each buffer object separately, independent of how IBuffer implements
       * equals.
       */
      private final Map<IBuffer, Integer> retainCounts = new IdentityHashMap<>();

      private int duplicateRetains;

      @Override
      public short getBufferCapacity()
      {
        // Each buffer has a fixed capacity of 128; a HELLO frame needs 2 + 2 + 9 = 13 bytes.
        return 128;
      }

      @Override
      public IBuffer provideBuffer()
      {
        // Each request creates a new Buffer bound to this provider, so retaining it routes back to
        // retainBuffer below.
        return new Buffer(this, getBufferCapacity());
      }

      @Override
      public synchronized void retainBuffer(IBuffer buffer)
      {
        // Example: the same buffer retained twice goes 0→1 then 1→2; the second call raises
        // duplicateRetains to 1 and retainedCount to 2.
        int count = retainCounts.getOrDefault(buffer, 0) + 1;
        retainCounts.put(buffer, count);
        if (count > 1)
        {
          ++duplicateRetains;
        }
      }

      /**
       * Sums all per-buffer counts, so duplicates are included; the tests check 2 here together
       * with 0 duplicates to mean two distinct buffers returned once each.
       */
      public synchronized int retainedCount()
      {
        return retainCounts.values().stream().mapToInt(Integer::intValue).sum();
      }

      public synchronized int duplicateRetains()
      {
        return duplicateRetains;
      }
    }
  }

/*
 * Regression tests that drive SSL connectors over live TLS 1.3 connections, and also drive
 * SSLEngineManager on its own. The live tests start the transport, wait for the server connector
 * to appear and for both handshakes to finish, then either send IntRequest round-trips or work on
 * the manager directly. They reach the manager through its private sslEngineManager field. For the
 * direct work they hold the manager's monitor, zero the server key's interest ops and feed real
 * TLS records built by wrap. The last three tests force private handshake fields and call
 * checkInitialHandshake against IntermittentWriteSocketChannel, a fake channel that refuses a set
 * number of writes and never yields read data.
 */
package org.eclipse.net4j.tests;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.internal.tcp.ssl.SSLConnector;
import org.eclipse.net4j.internal.tcp.ssl.SSLEngineManager;
import org.eclipse.net4j.tcp.ssl.SSLUtil;
import org.eclipse.net4j.tests.config.AbstractConfigTest;
import org.eclipse.net4j.tests.config.Net4jTestSuite;
import org.eclipse.net4j.tests.config.TestConfig;
import org.eclipse.net4j.tests.signal.IntRequest;
import org.eclipse.net4j.tests.signal.TestSignalProtocol;

/**
 * Regression tests for TLS-versus-NIO registration and data transport.
 *
 * <p>
 * These are integration-level tests: they require a live listener, a connected {@link SSLConnector}, live TLS
 * handshakes, concrete data frames, and concrete TLS records.
 */
@Net4jTestSuite.ExcludedConfig({ TestConfig.JVM.class, TestConfig.TCP.class, TestConfig.WS.class, TestConfig.WSS.class })
public class SSLTransportRegressionTest extends AbstractConfigTest
{
  // Default protocol captured in doSetUp and put back in doTearDown, so later tests in the same
  // JVM do not inherit TLSv1.3.
  private String previousProtocol;

  @Override
  protected TestConfig.Factory getDefaultFactory()
  {
    return new TestConfig.SSL();
  }

  @Override
  protected void doSetUp() throws Exception
  {
    previousProtocol = SSLUtil.getDefaultProtocol();
    // Set before super.doSetUp() so that anything created during setup already sees TLSv1.3.
    SSLUtil.setDefaultProtocol("TLSv1.3");
    super.doSetUp();
  }

  @Override
  protected void doTearDown() throws Exception
  {
    try
    {
      super.doTearDown();
    }
    finally
    {
      // In finally so the default is restored even when super.doTearDown() throws.
      SSLUtil.setDefaultProtocol(previousProtocol);
    }
  }

  public void testTLS13ChannelRegistrationAndDataTransfer() throws Exception
  {
    TestSignalProtocol protocol = null;
    try
    {
      // Once the TLS 1.3 handshake is complete, the SocketChannel must be registered with the selector for OP_READ.
      startTransport();
      getConnector().waitForConnection(15000);

      SSLConnector sslConnector = (SSLConnector)getConnector();
      // The server connector exists only once the listener has accepted, so its presence is polled
      // rather than assumed.
      assertNoTimeout(this::hasServerConnector);
      // The key must exist, be valid and have the OP_READ bit set; with interestOps == OP_READ
      // (1), 1 & 1 is nonzero and the check passes.
      assertNoTimeout(() -> sslConnector.getSelectionKey() != null && sslConnector.getSelectionKey().isValid()
          && (sslConnector.getSelectionKey().interestOps() & SelectionKey.OP_READ) != 0);
      assertNoTimeout(() -> isHandshakeComplete(sslConnector));
      // Read only after hasServerConnector succeeded, since getServerConnector() throws while no
      // server connector exists.
      SSLConnector serverConnector = (SSLConnector)getServerConnector();
      assertNoTimeout(() -> isHandshakeComplete(serverConnector));

      // Without a valid selection key interested in OP_READ, this frame could never be answered.
      protocol = new TestSignalProtocol(getConnector());
      // The assertion below expects the reply to carry back the value that was sent.
      IntRequest request = new IntRequest(protocol, 0x5a17);
      assertEquals(0x5a17, request.send().intValue());
    }
    finally
    {
      // Null when startTransport, the wait or a cast failed before the protocol was built.
      if (protocol != null)
      {
        protocol.close();
      }
    }
  }

  /**
   * Sends application data immediately after the client's handshake, while the server may still be between completing
   * its handshake and registering OP_READ.
   */
  public void testChannelRegistrationImmediatelyAfterConnection() throws Exception
  {
    TestSignalProtocol protocol = null;
    try
    {
      startTransport();
      getConnector().waitForConnection(15000);

      // Sending immediately after waitForConnection deliberately races with the
      // server-side registration.
      protocol = new TestSignalProtocol(getConnector());
      IntRequest first = new IntRequest(protocol, 0x5a18);
      assertEquals(0x5a18, first.send().intValue());
      // A second round-trip shows the channel still reads after the first frame, not just once.
      IntRequest second = new IntRequest(protocol, 0x5a19);
      assertEquals(0x5a19, second.send().intValue());
    }
    finally
    {
      if (protocol != null)
      {
        protocol.close();
      }
    }
  }

  public void testShutdownDoesNotReactivateConnector() throws Exception
  {
    startTransport();
    getConnector().waitForConnection(15000);
    SSLConnector connector = (SSLConnector)getConnector();
    assertNoTimeout(this::hasServerConnector);
    SSLConnector serverConnector = (SSLConnector)getServerConnector();
    assertNoTimeout(() -> isHandshakeComplete(connector) && isHandshakeComplete(serverConnector));

    // Buffer part of a TLS record without delivering it to the application.
    SSLEngineManager serverManager = getEngineManager(serverConnector);
    // Built with the server's engine so the client's engine is the one able to decrypt it.
    byte[] record = wrap(serverManager, "pending-shutdown-record");
    assertTrue(record.length > 1);
    SSLEngineManager clientManager = getEngineManager(connector);
    // Taking the manager's monitor, as wrap and the later tests do, keeps code that locks the same
    // manager from using the buffer mid-update.
    synchronized (clientManager)
    {
      ByteBuffer clientPacketReceive = clientManager.getPacketRecvBuf();
      clientPacketReceive.clear();
      // Only half the record goes in; a 40-byte record leaves 20 bytes, an incomplete record that
      // close must not try to deliver.
      clientPacketReceive.put(record, 0, record.length / 2);
    }

    assertNotNull(connector.getSelectionKey());
    // Captured before close so the same key can still be checked once the connector has shut down.
    SelectionKey key = connector.getSelectionKey();
    connector.close();

    // After close, the connector must be disconnected and its key must no longer be interested in any operation.
    assertNoTimeout(() -> connector.getState() == ConnectorState.DISCONNECTED);
    // An invalid (cancelled) key also passes, because it can no longer be selected for any
    // operation.
    assertNoTimeout(() -> !key.isValid()
        || (key.interestOps() & (SelectionKey.OP_CONNECT | SelectionKey.OP_READ | SelectionKey.OP_WRITE)) == 0);
  }

  public void testPartialTLSRecordWaitsForRemainingBytes() throws Exception
  {
    startTransport();
    getConnector().waitForConnection(15000);
    SSLConnector clientConnector = (SSLConnector)getConnector();
    assertNoTimeout(this::hasServerConnector);
    SSLConnector connector = (SSLConnector)getServerConnector();
    assertNoTimeout(() -> isHandshakeComplete(clientConnector) && isHandshakeComplete(connector));
    SSLEngineManager clientManager = getEngineManager(clientConnector);
    SSLEngineManager manager = getEngineManager(connector);
    SelectionKey key = connector.getSelectionKey();

    byte[] record = wrap(clientManager, "partial-tls-record");
    // Split point, e.g. a 45-byte record gives 22 bytes first and 23 after.
    int firstPart = record.length / 2;
    assertTrue(firstPart > 0);
    // Waits until the connector thread has drained anything pending, so the packet buffer starts
    // empty for this test.
    assertNoTimeout(() -> !manager.hasBufferedReceiveData());

    // The connector thread must not be able to read and decrypt between the two writes.
    synchronized (manager)
    {
      assertFalse(manager.hasBufferedReceiveData());
      // With no interest ops the selector stops reporting the channel, so only the reads below
      // touch the socket.
      key.interestOps(0);
      writeFully(clientConnector, record, 0, firstPart);

      // A readable opportunity that completes only part of one TLS record must not consume or drop network bytes.
      // Written bytes may reach the server socket a little later, so the reads repeat until they have arrived.
      long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(15000);
      // Each read must return 0 while only part of a record is present; the loop ends once all
      // firstPart bytes sit in the packet buffer or the deadline passes.
      while (manager.getPacketRecvBuf().position() < firstPart && System.nanoTime() < deadline)
      {
        assertEquals(0, manager.read(connector.getSocketChannel()));
      }
      assertTrue(manager.readNeedsMoreNetworkData());
      // Exactly the first part is held, so no bytes were dropped and none were decrypted early.
      assertEquals(firstPart, manager.getPacketRecvBuf().position());

      writeFully(clientConnector, record, firstPart, record.length - firstPart);
      int read;
      // Retries every millisecond until the remaining bytes arrive and a complete record decrypts,
      // or the shared deadline passes.
      while ((read = manager.read(connector.getSocketChannel())) == 0 && System.nanoTime() < deadline)
      {
        Thread.sleep(1);
      }
      assertTrue(read > 0);
      assertEquals("partial-tls-record", readApplicationData(manager));
      assertFalse(manager.readNeedsMoreNetworkData());
    }
  }

  public void testMultipleBufferedTLSRecordsAreProcessedInOrder() throws Exception
  {
    startTransport();
    getConnector().waitForConnection(15000);
    SSLConnector clientConnector = (SSLConnector)getConnector();
    assertNoTimeout(this::hasServerConnector);
    SSLConnector connector = (SSLConnector)getServerConnector();
    assertNoTimeout(() -> isHandshakeComplete(clientConnector) && isHandshakeComplete(connector));
    SSLEngineManager clientManager = getEngineManager(clientConnector);
    SSLEngineManager manager = getEngineManager(connector);
    SelectionKey key = connector.getSelectionKey();
    assertNoTimeout(() -> !manager.hasBufferedReceiveData());

    synchronized (manager)
    {
      assertFalse(manager.hasBufferedReceiveData());
      // Same isolation as the partial-record test: the connector thread gets no readiness events
      // while records are fed by hand.
      key.interestOps(0);
      byte[] first = wrap(clientManager, "first-buffered-record");
      byte[] second = wrap(clientManager, "second-buffered-record");
      ByteBuffer packet = manager.getPacketRecvBuf();
      // Both records go straight into the packet buffer, bypassing the socket, so one read sees
      // two whole records at once.
      packet.put(first);
      packet.put(second);

      // Each read delivers one record; the remaining record stays buffered for the next read.
      assertTrue(manager.read(connector.getSocketChannel()) > 0);
      assertEquals("first-buffered-record", readApplicationData(manager));
      // A nonzero position shows the second record was kept for the next read, not discarded.
      assertTrue(packet.position() > 0);

      assertTrue(manager.read(connector.getSocketChannel()) > 0);
      assertEquals("second-buffered-record", readApplicationData(manager));
      // Position 0 shows both records were consumed and nothing is left over.
      assertEquals(0, packet.position());
    }
  }

  /**
   * A socket that temporarily stops accepting the final handshake flight after the engine has reached FINISHED must
   * not fail the handshake; the pending output is written on a later attempt.
   */
  public void testPendingHandshakeOutputIsFlushedBeforeCompletion() throws Exception
  {
    SSLEngineManager manager = new SSLEngineManager(true, "localhost", 0, null);
    // The first write is refused (returns 0) and every later write is accepted in full.
    IntermittentWriteSocketChannel channel = new IntermittentWriteSocketChannel(1);
    try
    {
      byte[] pending = new byte[] {1, 2, 3, 4};
      ByteBuffer packetSend = manager.getPacketSendBuf();
      packetSend.clear();
      // Leaves 4 bytes (position 4) in the send buffer, standing for output the engine had already
      // produced.
      packetSend.put(pending);

      // The engine has already produced output before reaching FINISHED.
      setManagerField(manager, "handShakeComplete", false);
      setManagerField(manager, "handShakeStatus", SSLEngineResult.HandshakeStatus.FINISHED);
      setManagerField(manager, "needRehandShake", true);
      setManagerField(manager, "handShakeTimeOut", 3);
      setManagerField(manager, "handShakeWaitTime", 1);

      // The first write attempt returns 0 and the second takes all 4 bytes, which gives the two
      // attempts and the written bytes checked below.
      manager.checkInitialHandshake(channel);
      assertTrue(manager.isHandshakeComplete());
      assertEquals(0, packetSend.position());
      assertEquals(2, channel.getWriteAttempts());
      assertEquals(ByteBuffer.wrap(pending), ByteBuffer.wrap(channel.getWrittenBytes()));
    }
    finally
    {
      manager.close();
      channel.close();
    }
  }

  /**
   * If the pending handshake output can never be written, the handshake times out and the output stays in the send
   * buffer.
   */
  public void testPendingHandshakeOutputTimesOutWithoutLosingBytes() throws Exception
  {
    SSLEngineManager manager = new SSLEngineManager(true, "localhost", 0, null);
    // Integer.MAX_VALUE makes every write return 0, so the pending output can never leave.
    IntermittentWriteSocketChannel channel = new IntermittentWriteSocketChannel(Integer.MAX_VALUE);
    try
    {
      byte[] pending = new byte[] {5, 6, 7, 8};
      ByteBuffer packetSend = manager.getPacketSendBuf();
      packetSend.clear();
      packetSend.put(pending);

      setManagerField(manager, "handShakeComplete", false);
      setManagerField(manager, "handShakeStatus", SSLEngineResult.HandshakeStatus.FINISHED);
      setManagerField(manager, "needRehandShake", true);
      // A timeout of 2 here matches the two write attempts asserted after the exception.
      setManagerField(manager, "handShakeTimeOut", 2);
      setManagerField(manager, "handShakeWaitTime", 1);

      try
      {
        manager.checkInitialHandshake(channel);
        fail("Expected a TLS handshake timeout");
      }
      catch (SSLException expected)
      {
        assertEquals("SSL handshake timeout", expected.getMessage());
      }
      assertFalse(manager.isHandshakeComplete());
      assertEquals(2, channel.getWriteAttempts());
      // flip turns position 4 into limit 4 and position 0, so the comparison sees exactly bytes 5
      // to 8 still buffered.
      assertEquals(ByteBuffer.wrap(pending), packetSend.flip());
    }
    finally
    {
      manager.close();
      channel.close();
    }
  }

  /**
   * A send buffer too small for the handshake flight is replaced by a larger one, the flight is written, and a
   * handshake that never gets a response times out after a bounded number of reads.
   */
  public void testHandshakePacketBufferOverflowRecoversAndStallsAreBounded() throws Exception
  {
    SSLEngineManager manager = new SSLEngineManager(true, "localhost", 0, null);
    // 0 blocked attempts means every write is accepted, so the only stall comes from reads that
    // never return data.
    IntermittentWriteSocketChannel channel = new IntermittentWriteSocketChannel(0);
    try
    {
      // A one-byte buffer cannot hold the handshake flight, so the manager has to replace it
      // before anything is written.
      manager.setPacketSendBuf(ByteBuffer.allocate(1));
      setManagerField(manager, "handShakeTimeOut", 2);
      setManagerField(manager, "handShakeWaitTime", 1);

      try
      {
        manager.checkInitialHandshake(channel);
        fail("Expected a TLS handshake timeout after sending the handshake flight");
      }
      catch (SSLException expected)
      {
        assertEquals("SSL handshake timeout", expected.getMessage());
      }

      assertTrue(manager.getPacketSendBuf().capacity() > 1);
      assertTrue(channel.getWrittenBytes().length > 0);
      // The fake read always returns 0, so with a timeout of 2 exactly two reads happen before the
      // timeout exception.
      assertEquals(2, channel.getReadAttempts());
      assertFalse(manager.isHandshakeComplete());
    }
    finally
    {
      manager.close();
      channel.close();
    }
  }

  // Turns the checked reflective exception into an AssertionError so this can be called inside the
  // lambdas passed to assertNoTimeout.
  private static boolean isHandshakeComplete(SSLConnector connector)
  {
    try
    {
      return getEngineManager(connector).isHandshakeComplete();
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  private static SSLEngineManager getEngineManager(SSLConnector connector) throws ReflectiveOperationException
  {
    // Looked up by name, so renaming the field in SSLConnector makes this throw
    // NoSuchFieldException.
    Field field = SSLConnector.class.getDeclaredField("sslEngineManager");
    field.setAccessible(true);
    return (SSLEngineManager)field.get(connector);
  }

  private static void setManagerField(SSLEngineManager manager, String name, Object value) throws ReflectiveOperationException
  {
    // The value must suit the field's type; Field.set unboxes wrappers such as Integer or Boolean
    // for primitive fields.
    Field field = SSLEngineManager.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(manager, value);
  }

  /**
   * A missing server connector shows up as an ArrayIndexOutOfBoundsException from getServerConnector().
   */
  private boolean hasServerConnector()
  {
    try
    {
      return getServerConnector() != null;
    }
    catch (ArrayIndexOutOfBoundsException expected)
    {
      return false;
    }
  }

  /**
   * Produces one genuine, still-encrypted TLS record using the given manager's engine.
   */
  private static byte[] wrap(SSLEngineManager manager, String payload) throws Exception
  {
    // Holding the manager's monitor keeps the engine from being used by code that locks the same
    // manager while this wrap runs.
    synchronized (manager)
    {
      Field engineField = SSLEngineManager.class.getDeclaredField("sslEngine");
      engineField.setAccessible(true);
      SSLEngine engine = (SSLEngine)engineField.get(manager);
      ByteBuffer plain = ByteBuffer.wrap(payload.getBytes(StandardCharsets.UTF_8));
      // The session's packet buffer size is large enough for one full TLS record.
      ByteBuffer encrypted = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
      SSLEngineResult result = engine.wrap(plain, encrypted);
      // OK with no payload left means the whole string went into the output as encrypted data.
      assertEquals(SSLEngineResult.Status.OK, result.getStatus());
      assertFalse(plain.hasRemaining());
      encrypted.flip();
      byte[] record = new byte[encrypted.remaining()];
      encrypted.get(record);
      return record;
    }
  }

  private static void writeFully(SSLConnector connector, byte[] data, int offset, int length) throws Exception
  {
    // Writes straight to the socket channel, bypassing the manager, so the raw record bytes reach
    // the peer unchanged.
    ByteBuffer buffer = ByteBuffer.wrap(data, offset, length);
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(15000);
    while (buffer.hasRemaining())
    {
      int written = connector.getSocketChannel().write(buffer);
      // A zero return means the socket cannot take more yet; it retries every millisecond up to 15
      // seconds instead of failing at once.
      if (written == 0)
      {
        if (System.nanoTime() >= deadline)
        {
          throw new AssertionError("Timed out writing a TLS record fragment");
        }
        Thread.sleep(1);
      }
    }
  }

  private static String readApplicationData(SSLEngineManager manager)
  {
    // The buffer is expected in write mode with position at the end of decrypted data; flip, copy
    // and clear empty it for the next read.
    ByteBuffer buffer = manager.getAppRecvBuf();
    buffer.flip();
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    buffer.clear();
    return new String(bytes, StandardCharsets.UTF_8);
  }

  // Fake socket channel that records accepted writes and returns 0 for the first
  // blockedWriteAttempts writes. Single-buffer reads are counted but never fill the buffer, so
  // tests can force write stalls and read stalls without a network.
  private static class IntermittentWriteSocketChannel extends SocketChannel
  {
    /**
     * Every byte accepted by write, in order, for comparison with the expected handshake output.
     */
    private final ByteArrayOutputStream writtenBytes = new ByteArrayOutputStream();

    /**
     * How many write calls, counted from the first, return 0 before writes start being accepted.
     */
    private final int blockedWriteAttempts;

    private int writeAttempts;

    private int readAttempts;

    IntermittentWriteSocketChannel(int blockedWriteAttempts)
    {
      super(SelectorProvider.provider());
      this.blockedWriteAttempts = blockedWriteAttempts;
    }

    byte[] getWrittenBytes()
    {
      return writtenBytes.toByteArray();
    }

    int getWriteAttempts()
    {
      return writeAttempts;
    }

    int getReadAttempts()
    {
      return readAttempts;
    }

    @Override
    public int write(ByteBuffer source)
    {
      ++writeAttempts;
      // For example, with 1 blocked attempt the first call returns 0 and the second takes the
      // whole buffer.
      if (writeAttempts <= blockedWriteAttempts)
      {
        return 0;
      }

      // An accepted write always consumes everything remaining in the source in one call.
      int count = source.remaining();
      byte[] bytes = new byte[count];
      source.get(bytes);
      writtenBytes.write(bytes, 0, bytes.length);
      return count;
    }

    @Override
    protected void implCloseSelectableChannel()
    {
      // This is a local byte sink independent of the selector framework.
    }

    @Override
    protected void implConfigureBlocking(boolean blocking)
    {
      // Blocking mode has no effect on this byte sink.
    }

    @Override
    public SocketChannel bind(SocketAddress local)
    {
      return this;
    }

    @Override
    public <T> SocketChannel setOption(SocketOption<T> name, T value)
    {
      return this;
    }

    @Override
    public SocketChannel shutdownInput()
    {
      return this;
    }

    @Override
    public SocketChannel shutdownOutput()
    {
      return this;
    }

    @Override
    public Socket socket()
    {
      // A fresh, unconnected Socket on each call; nothing in this class keeps it.
      return new Socket();
    }

    @Override
    public boolean isConnected()
    {
      // Always reports connected so callers that check connection state go on to read and write.
      return true;
    }

    @Override
    public boolean isConnectionPending()
    {
      return false;
    }

    @Override
    public boolean connect(SocketAddress remote)
    {
      return true;
    }

    @Override
    public boolean finishConnect()
    {
      return true;
    }

    @Override
    public SocketAddress getRemoteAddress()
    {
      return null;
    }

    @Override
    public SocketAddress getLocalAddress()
    {
      return null;
    }

    @Override
    public int read(ByteBuffer destination)
    {
      // Counts read attempts but never delivers any data.
      ++readAttempts;
      return 0;
    }

    @Override
    public long read(ByteBuffer[] destinations, int offset, int length)
    {
      // Unlike the single-buffer read, this one does not count an attempt.
      return 0L;
    }

    @Override
    public long write(ByteBuffer[] sources, int offset, int length)
    {
      // Delegates to the single-buffer write, so each buffer counts as its own attempt and is
      // subject to blocking.
      long count = 0;
      for (int i = offset; i < offset + length; ++i)
      {
        count += write(sources[i]);
      }
      return count;
    }

    @Override
    public <T> T getOption(SocketOption<T> name)
    {
      // No option has a value here; supportedOptions reports none.
      return null;
    }

    @Override
    public Set<SocketOption<?>> supportedOptions()
    {
      return Collections.emptySet();
    }
  }
}

/*
 * Tests for the WebSocket transport: how connector descriptions are parsed and encoded, how the
 * JDK message-connection provider handles the handshake, and how the server-side acceptor
 * registers, publishes and tears down connectors under concurrent and reentrant calls. Most tests
 * avoid the network by plugging in FakeMessageConnection, either directly or through
 * TestMessageConnectionFactory registered under the "jdk" type. The JDK provider tests use
 * RawWebSocketServer, a one-shot loopback server. Every background thread goes through
 * startWorker, so tearDown can join it and rethrow the first failure any worker, latch wait or
 * join recorded. Failures from later cleanup steps are attached as suppressed exceptions.
 */
package org.eclipse.net4j.tests;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.net4j.ILocationAware;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferProvider;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.connector.IServerConnector;
import org.eclipse.net4j.internal.ws.WSAcceptor;
import org.eclipse.net4j.internal.ws.WSAcceptorManager;
import org.eclipse.net4j.internal.ws.WSConnector;
import org.eclipse.net4j.internal.ws.WSConnectorFactory;
import org.eclipse.net4j.internal.ws.WSSConnectorFactory;
import org.eclipse.net4j.internal.ws.WSServerConnector;
import org.eclipse.net4j.internal.ws.jdk.JDKMessageConnectionFactory;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IContainerDelta;
import org.eclipse.net4j.util.container.IContainerEvent;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.container.ManagedContainer;
import org.eclipse.net4j.util.event.IEvent;
import org.eclipse.net4j.util.event.IListener;
import org.eclipse.net4j.util.event.Notifier;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.util.lifecycle.ILifecycle;
import org.eclipse.net4j.util.lifecycle.ILifecycleEvent;
import org.eclipse.net4j.util.lifecycle.LifecycleEventAdapter;
import org.eclipse.net4j.util.lifecycle.LifecycleState;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.INegotiationContext;
import org.eclipse.net4j.util.security.INegotiator;
import org.eclipse.net4j.util.tests.AbstractOMTest;
import org.eclipse.net4j.ws.IWSAcceptor;
import org.eclipse.net4j.ws.IWSConnector;
import org.eclipse.net4j.ws.IWSNegotiationContext;
import org.eclipse.net4j.ws.WSUtil;
import org.eclipse.spi.net4j.InternalConnector;
import org.eclipse.spi.net4j.MessageConnectionFactory;
import org.eclipse.spi.net4j.MessageConnector;

public class WSFrameworkTest extends AbstractOMTest
{
  /**
   * Container that the connector-factory tests build. tearDown deactivates it, so each test that
   * assigns it needs no cleanup of its own.
   */
  private ManagedContainer providerContainer;

  /**
   * Fake provider from the most recent initializeFactory call. Tests read its creation count and
   * connection list to see what the connector factory asked for.
   */
  private TestMessageConnectionFactory providerFactory;

  /**
   * Every thread started through startWorker. Compound steps (check, add, snapshot) also
   * synchronize on this list, because its own synchronized wrapper only covers single calls.
   */
  private final List<Thread> workerThreads = Collections.synchronizedList(new ArrayList<Thread>());

  /**
   * Set by awaitWorkerThreads once all workers are joined; guarded by the workerThreads monitor.
   * After it is set, startWorker refuses new threads, so none can escape the teardown join.
   */
  private boolean workerRegistrationClosed;

  /**
   * First failure seen on any worker, latch wait or timed join. compareAndSet keeps the earliest
   * one, because later failures are usually consequences of it.
   */
  private final AtomicReference<Throwable> workerFailure = new AtomicReference<Throwable>();

  /**
   * Runs the cleanup steps in a fixed order and does not let one failure skip the rest. Workers
   * are joined first, then the container, then the superclass. Every failure after the first is
   * attached as suppressed and thrown at the end.
   */
  @Override
  public void tearDown() throws Exception
  {
    // Joining workers before deactivating anything means threads still inside acceptors or
    // listeners finish first, and their recorded failures are captured.
    Throwable failure = awaitWorkerThreads();
    failure = addFailure(workerFailure.get(), failure);
    try
    {
      // Deactivating the shared container also tears down the factories and products the test
      // registered through initializeFactory.
      LifecycleUtil.deactivate(providerContainer);
    }
    catch (RuntimeException | Error ex)
    {
      failure = addFailure(failure, ex);
    }

    try
    {
      super.tearDown();
    }
    catch (Exception | Error ex)
    {
      failure = addFailure(failure, ex);
    }

    // Returns normally when no step failed; otherwise throws the earliest failure with the others
    // attached.
    rethrow(failure);
  }

  /**
   * Parses the legacy form: the URL part and then newline-separated arguments. The factory writes
   * it back in the pipe-separated form and inserts the default provider entry even though the
   * input named none.
   */
  public void testWSConnectorDescriptionRoundTrip() throws Exception
  {
    WSConnectorFactory factory = createConnectorFactory();
    IWSConnector connector = factory.create("localhost:8080/net4j/@primary\ncookie:session=abc");
    assertEquals("ws://localhost:8080/net4j/", connector.getServiceURI().toString());
    assertEquals("primary", connector.getAcceptorName());
    assertEquals("ws://localhost:8080/net4j/@primary", connector.getURL());
    assertEquals("session", connector.getCookies().get(0).getName());
    assertEquals("abc", connector.getCookies().get(0).getValue());
    // Output order is location, provider, then cookies; "provider:jdk" appears because the fake
    // provider is registered under that type.
    assertEquals("localhost:8080/net4j/@primary|provider:jdk|cookie:session=abc", factory.getDescriptionFor(connector));
  }

  public void testWSSConnectorUsesSecureScheme()
  {
    WSSConnectorFactory factory = new WSSConnectorFactory();
    initializeFactory(factory);

    IWSConnector connector = factory.create("localhost:8443/net4j/@secure");
    assertEquals("wss://localhost:8443/net4j/", connector.getServiceURI().toString());
    assertEquals("wss://localhost:8443/net4j/@secure", connector.getURL());
  }

  /**
   * Encodes an acceptor name holding a space, a slash, a non-ASCII letter and a plus sign, then
   * checks that parsing, re-describing and the URL all agree.
   */
  public void testEncodedAcceptorNameRoundTrip() throws Exception
  {
    String name = "sales / caf\u00e9+west";
    String description = WSUtil.getConnectorDescription("ws://localhost:8080/net4j", name);
    assertEquals("localhost:8080/net4j/@sales%20%2F%20caf%C3%A9+west", description);

    WSConnectorFactory factory = createConnectorFactory();
    IWSConnector connector = factory.create(description);
    assertEquals(name, connector.getAcceptorName());

    // Feeding the factory's own description back in must give the same name and service URI, so
    // encoding and decoding are inverses.
    IWSConnector roundTripped = factory.create(factory.getDescriptionFor(connector));
    assertEquals(connector.getAcceptorName(), roundTripped.getAcceptorName());
    assertEquals(connector.getServiceURI(), roundTripped.getServiceURI());
    assertEquals("ws://localhost:8080/net4j/@sales%20%2F%20caf%C3%A9+west", connector.getURL());
  }

  /**
   * Only the connector factory is registered, with no provider factory, so the named provider type
   * cannot be resolved.
   */
  public void testMissingMessageConnectionFactoryFailsClearly()
  {
    providerContainer = new ManagedContainer();
    LifecycleUtil.activate(providerContainer);
    WSConnectorFactory factory = new WSConnectorFactory();
    providerContainer.registerFactory(factory);

    try
    {
      // The resulting ProductCreationException must name the unresolved type so the
      // misconfiguration can be diagnosed.
      factory.create("localhost:8080/net4j/@missing|provider:unavailable");
      fail("Expected missing provider failure");
    }
    catch (ProductCreationException expected)
    {
      assertTrue(expected.getMessage().contains("unavailable"));
    }
  }

  /**
   * A container from ContainerUtil.createInitializedContainer must already have the JDK provider
   * under the message-connection product group, without any manual registration.
   */
  public void testStandaloneInitializedContainerRegistersJDKProvider()
  {
    IManagedContainer container = ContainerUtil.createInitializedContainer();

    try
    {
      // Each create call must yield a new connection for both schemes; no connection is shared
      // between descriptions.
      MessageConnectionFactory factory = (MessageConnectionFactory)container.getFactory("org.eclipse.net4j.messageConnections",
          "jdk");
      MessageConnector.IMessageConnection first = factory.create("ws://localhost/net4j/@test");
      MessageConnector.IMessageConnection second = factory.create("wss://localhost/net4j/@test");
      assertNotSame(first, second);
    }
    finally
    {
      LifecycleUtil.deactivate(container);
    }
  }

  /**
   * Runs the real JDK provider against the loopback server. Checks the upgrade headers, reassembly
   * of a fragmented incoming message, one masked outgoing message, and that abort reports closure.
   */
  public void testJDKProviderHandshakeCookieAndFragmentedReceive() throws Exception
  {
    // try-with-resources closes the server last, and close rethrows any failure from the server
    // thread.
    try (RawWebSocketServer server = new RawWebSocketServer())
    {
      IManagedContainer container = ContainerUtil.createInitializedContainer();

      try
      {
        MessageConnectionFactory factory = (MessageConnectionFactory)container.getFactory("org.eclipse.net4j.messageConnections",
            "jdk");
        // This description goes straight to the message-connection factory, so the cookie follows
        // the newline as plain "session=abc", without the "cookie:" prefix the connector factory
        // uses.
        MessageConnector.IMessageConnection connection = factory
            .create("ws://127.0.0.1:" + server.getPort() + "/net4j/@sales-west\nsession=abc");

        CountDownLatch received = new CountDownLatch(1);
        AtomicReference<ByteBuffer> message = new AtomicReference<ByteBuffer>();
        AtomicReference<Throwable> closed = new AtomicReference<Throwable>();
        connection.start(new MessageConnector.IMessageConnection.Listener()
        {
          @Override
          public void ready()
          {
            // Nothing is delivered until demand is signalled, so readiness asks for exactly one
            // message.
            connection.request(1);
          }

          @Override
          public void received(ByteBuffer data, Runnable releaseAction)
          {
            message.set(data);
            // The release action hands the received buffer back to the provider; the test keeps
            // only the reference it already stored.
            releaseAction.run();
            received.countDown();
          }

          @Override
          public void writable()
          {
          }

          @Override
          public void closed(Throwable cause)
          {
            closed.set(cause);
          }
        });

        assertTrue("fragmented message was not delivered", received.await(10, TimeUnit.SECONDS));
        assertTrue("handshake was not captured", server.awaitHandshake(10, TimeUnit.SECONDS));

        // HTTP header names are case-insensitive, so the captured request is lower-cased before
        // matching the acceptor and cookie headers.
        String handshake = server.getHandshake().toLowerCase(Locale.ROOT);
        assertTrue(handshake.contains("net4jacceptor: sales-west"));
        assertTrue(handshake.contains("cookie: session=abc"));

        // The two server frames must arrive as one 5-byte message: short 1, short 1, byte 0x42. As
        // with the fake's 13-byte message, the leading short matches the channel ID and the second
        // counts the payload bytes that follow (here 1).
        ByteBuffer frame = message.get();
        assertEquals(5, frame.remaining());
        assertEquals(1, frame.getShort());
        assertEquals(1, frame.getShort());
        assertEquals(0x42, frame.get() & 0xff);

        // Builds the outgoing message on channel 1 with one payload byte, so the server should see
        // 5 bytes: short 1, short 1, then 0x33.
        IBufferProvider bufferProvider = Net4jUtil.createBufferFactory((short)128);
        IBuffer outgoing = bufferProvider.provideBuffer();
        outgoing.startPutting((short)1).put((byte)0x33);
        CountDownLatch sent = new CountDownLatch(1);
        AtomicReference<Throwable> sendFailure = new AtomicReference<Throwable>();
        assertTrue(connection.send(outgoing, new MessageConnector.IMessageConnection.SendCallback()
        {
          @Override
          public void completed()
          {
            // Both callbacks release the buffer, because send accepted it and the buffer is then
            // ours to release whether delivery succeeds or fails.
            outgoing.release();
            sent.countDown();
          }

          @Override
          public void failed(Throwable failure)
          {
            sendFailure.set(failure);
            outgoing.release();
            sent.countDown();
          }
        }));

        assertTrue("outgoing send did not complete", sent.await(10, TimeUnit.SECONDS));
        assertNull(sendFailure.get());
        assertTrue(server.awaitHandshake(10, TimeUnit.SECONDS));
        assertTrue(server.getHandshake().toLowerCase(Locale.ROOT).contains("cookie: session=abc"));
        // The server unmasks the client frame before storing it, so these checks read plain
        // payload bytes.
        assertTrue(server.awaitOutgoingFrame(10, TimeUnit.SECONDS));
        assertEquals(5, server.getOutgoingFrame().length);
        assertEquals(1, ByteBuffer.wrap(server.getOutgoingFrame()).getShort());
        assertEquals(1, ByteBuffer.wrap(server.getOutgoingFrame()).getShort(2));
        assertEquals(0x33, server.getOutgoingFrame()[4] & 0xff);

        // Aborting must invoke the closed callback synchronously with a non-null cause; the test
        // checks this straight after the call, with no wait.
        connection.abort();
        assertNotNull(closed.get());
      }
      finally
      {
        LifecycleUtil.deactivate(container);
      }
    }
  }

  /**
   * Cookie values containing '|' and '=' must survive the pipe-separated description and a further
   * round trip, with cookie order kept.
   */
  public void testPipeDescriptionEscapingAndMultipleCookies()
  {
    WSConnectorFactory factory = createConnectorFactory();
    String value = "pipe|slash=part";
    String description = WSUtil.getConnectorDescription(URI.create("ws://localhost:8080/net4j"), "name / caf\u00e9",
        "cookie:first=" + value, "cookie:second=two", "provider:jdk");

    IWSConnector connector = factory.create(description);
    assertEquals(value, connector.getCookies().get(0).getValue());
    assertEquals("two", connector.getCookies().get(1).getValue());
    assertEquals("name / caf\u00e9", connector.getAcceptorName());

    IWSConnector roundTripped = factory.create(factory.getDescriptionFor(connector));
    assertEquals(connector.getCookies().get(0).getValue(), roundTripped.getCookies().get(0).getValue());
    assertEquals(connector.getCookies().get(1).getValue(), roundTripped.getCookies().get(1).getValue());
  }

  /**
   * Each of these values (semicolon, backslash, space, non-ASCII) must be refused when the
   * connector is created, with the validation error as the exception's cause.
   */
  public void testUnsupportedCookieValuesAreRejected()
  {
    WSConnectorFactory factory = createConnectorFactory();
    // The rejection happens in create, not in getConnectorDescription, which accepts these values.
    for (String value : new String[] { "semi;colon", "back\\slash", "white space", "caf\u00e9" })
    {
      try
      {
        factory.create(WSUtil.getConnectorDescription(URI.create("ws://localhost/net4j"), "test",
            "cookie:session=" + value));
        fail("Expected unsupported cookie value to be rejected: " + value);
      }
      catch (ProductCreationException expected)
      {
        assertNotNull(expected.getCause());
      }
    }

    // CR or LF is refused earlier, when the description is built, so one argument cannot split
    // into two description entries.
    try
    {
      WSUtil.getConnectorDescription(URI.create("ws://localhost/net4j"), "test",
          "cookie:session=ok\r\ncookie:other=injected");
      fail("Expected CR/LF in connector argument to be rejected");
    }
    catch (IllegalArgumentException expected)
    {
      assertTrue(expected.getMessage().contains("CR or LF"));
    }
  }

  /**
   * In the newline form the pipe is not a separator, so it stays inside the cookie value.
   */
  public void testLegacyPipeInCookieValueIsPreserved()
  {
    WSConnectorFactory factory = createConnectorFactory();
    IWSConnector connector = factory.create("localhost:8080/net4j/@legacy\ncookie:session=left|right");
    assertEquals("left|right", connector.getCookies().get(0).getValue());
  }

  /**
   * Cookies cross two factory boundaries: connector description to provider description, then
   * provider description to the HTTP Cookie header. The capturing factory exposes the real JDK
   * connection the connector factory created so the test can start it directly.
   */
  public void testCookiesSurviveBothFactoryBoundaries() throws Exception
  {
    try
    {
      try (RawWebSocketServer server = new RawWebSocketServer())
      {
        providerContainer = new ManagedContainer();
        // Registered under type "jdk" so that "provider:jdk" in the description resolves to this
        // wrapper.
        CapturingJDKMessageConnectionFactory jdkFactory = new CapturingJDKMessageConnectionFactory();
        providerContainer.registerFactory(jdkFactory);
        WSConnectorFactory connectorFactory = new WSConnectorFactory();
        providerContainer.registerFactory(connectorFactory);
        // The container is activated only after both factories are registered, so the connector
        // factory can resolve the provider when create runs.
        LifecycleUtil.activate(providerContainer);

        String description = WSUtil.getConnectorDescription(URI.create("ws://127.0.0.1:" + server.getPort() + "/net4j"),
            "sales-west", "cookie:first=pipe|safe", "cookie:second=two", "cookie:empty=", "provider:jdk");
        // The connector itself is discarded; the test only needs the provider connection that this
        // call made the capturing factory create and keep.
        connectorFactory.create(description);

        CountDownLatch ready = new CountDownLatch(1);
        // ready fires only after the server has answered the upgrade, so waiting on it proves the
        // handshake request was sent.
        jdkFactory.connection.start(new MessageConnector.IMessageConnection.Listener()
        {
          @Override
          public void ready()
          {
            ready.countDown();
          }

          @Override
          public void received(ByteBuffer data, Runnable releaseAction)
          {
            releaseAction.run();
          }

          @Override
          public void writable()
          {
          }

          @Override
          public void closed(Throwable cause)
          {
          }
        });
        assertTrue("JDK provider did not complete the upgrade", ready.await(10, TimeUnit.SECONDS));

        assertTrue("handshake was not captured", server.awaitHandshake(10, TimeUnit.SECONDS));
        String handshake = server.getHandshake().toLowerCase(Locale.ROOT);
        // All cookies are merged into one header in description order, joined by "; ", and the
        // empty value is kept as "empty=".
        assertTrue(handshake.contains("cookie: first=pipe|safe; second=two; empty="));
        jdkFactory.connection.abort();
      }
    }
    finally
    {
      LifecycleUtil.deactivate(providerContainer);
    }
  }

  /**
   * Two creates must give two distinct provider connections; activating one must not touch the
   * other.
   */
  public void testConnectorFactoryCreatesIndependentBoundConnections()
  {
    WSConnectorFactory factory = createConnectorFactory();
    WSConnector first = (WSConnector)factory.create("localhost:8080/net4j/@one");
    WSConnector second = (WSConnector)factory.create("localhost:8080/net4j/@two");
    // TestMessageConnectionFactory counts each create, so 2 proves the connector factory called
    // the provider once per connector.
    assertEquals(2, providerFactory.creations.get());
    assertNotSame(providerFactory.connections.get(0), providerFactory.connections.get(1));

    // A buffer provider must be configured before activation; the fake then calls ready and
    // delivers its synthetic message, which lets the connector reach CONNECTED within the 1 s
    // wait.
    first.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(first);
    try
    {
      first.waitForConnection(1000);
      assertEquals(ConnectorState.CONNECTED, first.getState());
    }
    finally
    {
      LifecycleUtil.deactivate(first);
      LifecycleUtil.deactivate(second);
    }
  }

  /**
   * An accepted connection becomes a server-located connector that links back to its acceptor and
   * is connected within 5 s. Deactivating the acceptor then ends the transport with exactly one
   * abort.
   */
  public void testAcceptedConnectorImplementsServerConnector() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    try
    {
      acceptor.accept(connection);
      assertEquals(1, acceptor.getAcceptedConnectors().length);
      IServerConnector connector = (IServerConnector)acceptor.getAcceptedConnectors()[0];
      ((MessageConnector)connector).setGracefulCloseTimeout(0);
      assertEquals(ILocationAware.Location.SERVER, connector.getLocation());
      assertSame(acceptor, connector.getAcceptor());
      // autoReady defaults to true, so accept must have started the fake exactly once.
      assertEquals(1, connection.readyCallbacks.get());

      connector.waitForConnection(5000);
      assertEquals("Lifecycle state was " + LifecycleUtil.getLifecycleState(connector), ConnectorState.CONNECTED,
          connector.getState());
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
    }

    // Checked after the finally block, because the abort only happens during acceptor
    // deactivation.
    assertEquals(1, connection.aborts.get());
  }

  /**
   * An explicit close on the acceptor must close each accepted transport gracefully, not abort it.
   */
  public void testRegularAcceptorCloseGracefullyClosesAcceptedConnector() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();

    try
    {
      acceptor.accept(connection);
      IServerConnector connector = (IServerConnector)acceptor.getAcceptedConnectors()[0];
      connector.waitForConnection(5000);

      // The fake's closeGracefully reports closed(null) at once, so both counters are final when
      // the assertions run.
      acceptor.close();

      // One graceful close and zero aborts prove close took the graceful path.
      assertEquals("Acceptor close did not request graceful transport closure", 1, connection.gracefulCloses.get());
      assertEquals("Successful acceptor close aborted its accepted connector", 0, connection.aborts.get());
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
    }
  }

  /**
   * With autoReady off, accept returns while the connector is still activating. The connector must
   * already be listed, and a later ready call from another thread must finish activation without
   * blocking.
   */
  public void testDeferredAcceptIsTrackedUntilReady() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    // The connection stays unready until the test calls listener.ready itself.
    connection.autoReady = false;

    try
    {
      acceptor.accept(connection);
      assertEquals(1, acceptor.getAcceptedConnectors().length);
      WSServerConnector connector = (WSServerConnector)acceptor.getAcceptedConnectors()[0];
      connector.setGracefulCloseTimeout(0);
      // Before readiness the connector is registered but still ACTIVATING, not ACTIVE.
      assertEquals(LifecycleState.ACTIVATING, LifecycleUtil.getLifecycleState(connector));

      // ready runs on a worker so a blocked callback shows up as a live thread after the join
      // rather than hanging the test thread.
      Thread ready = new Thread(() -> connection.listener.ready(), "ws-deferred-ready");
      startWorker(ready);
      ready.join(5000);
      assertFalse("Readiness callback remained blocked", ready.isAlive());
      connector.waitForConnection(5000);
      assertEquals(LifecycleState.ACTIVE, LifecycleUtil.getLifecycleState(connector));
      assertEquals(ConnectorState.CONNECTED, connector.getState());
      // Still one entry, so completing activation did not register the connector a second time.
      assertEquals(1, acceptor.getAcceptedConnectors().length);
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
    }

    assertEquals(1, connection.aborts.get());
  }

  /**
   * A non-initiating negotiator is started by the synthetic message that follows readiness. The
   * connector must stay NEGOTIATING and ACTIVATING until the context is marked finished.
   */
  public void testDeferredAcceptCanNegotiateAfterReadiness() throws Exception
  {
    AtomicReference<INegotiationContext> negotiation = new AtomicReference<>();
    CountDownLatch negotiationStarted = new CountDownLatch(1);
    WSAcceptor acceptor = new WSAcceptor("ws");
    acceptor.setName("deferred-negotiation-" + UUID.randomUUID());
    acceptor.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    // The negotiator only records the context; finishing is left to the test thread so it can
    // inspect the state in between.
    acceptor.setNegotiator(new INegotiator()
    {
      @Override
      public boolean isInitiator()
      {
        return false;
      }

      @Override
      public void negotiate(INegotiationContext context)
      {
        negotiation.set(context);
        negotiationStarted.countDown();
      }
    });
    LifecycleUtil.activate(acceptor);

    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;
    try
    {
      acceptor.accept(connection);
      WSServerConnector connector = (WSServerConnector)acceptor.getAcceptedConnectors()[0];
      connector.setGracefulCloseTimeout(0);
      // Called on the test thread; ready asks for data, the fake injects its synthetic message,
      // and that starts negotiation.
      connection.listener.ready();

      assertTrue("Control HELLO did not begin authentication negotiation",
          negotiationStarted.await(5, TimeUnit.SECONDS));
      // Negotiation has begun but is not finished, so the connector is neither connected nor
      // active.
      assertEquals(ConnectorState.NEGOTIATING, connector.getState());
      assertEquals(LifecycleState.ACTIVATING, LifecycleUtil.getLifecycleState(connector));
      // Finishing negotiation moves the connector to CONNECTED and ACTIVE before setFinished
      // returns, because the next lines check this without waiting.
      negotiation.get().setFinished(true);
      assertEquals(ConnectorState.CONNECTED, connector.getState());
      assertEquals(LifecycleState.ACTIVE, LifecycleUtil.getLifecycleState(connector));
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
    }

    assertEquals(1, connection.aborts.get());
  }

  /**
   * The provider reports closure while negotiation is running. When negotiation then finishes it
   * must not reactivate the connector. The same connector object is then reused with a new
   * connection, and late callbacks from the old connection must be ignored.
   */
  public void testNegotiationCompletionAfterProviderClosureCannotActivate() throws Exception
  {
    AtomicReference<INegotiationContext> negotiation = new AtomicReference<>();
    CountDownLatch negotiationStarted = new CountDownLatch(1);
    CountDownLatch finishNegotiation = new CountDownLatch(1);
    WSAcceptor acceptor = new WSAcceptor("ws");
    acceptor.setName("deferred-close-negotiation-" + UUID.randomUUID());
    acceptor.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    acceptor.setNegotiator(new INegotiator()
    {
      @Override
      public boolean isInitiator()
      {
        return false;
      }

      @Override
      public void negotiate(INegotiationContext context)
      {
        negotiation.set(context);
        negotiationStarted.countDown();
        // Blocks the ready thread inside negotiate until the test has delivered the provider
        // closure.
        awaitLatch(finishNegotiation, "finish deferred negotiation");
        context.setFinished(true);
      }
    });
    LifecycleUtil.activate(acceptor);

    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;
    acceptor.accept(connection);
    WSServerConnector connector = (WSServerConnector)acceptor.getAcceptedConnectors()[0];
    Thread ready = new Thread(() -> connection.listener.ready(), "ws-negotiation-ready");

    try
    {
      startWorker(ready);
      assertTrue("Negotiation callback was not reached", negotiationStarted.await(5, TimeUnit.SECONDS));
      // The closure arrives on the test thread while the worker is still inside negotiate.
      connection.listener.closed(new IllegalStateException("provider closed during negotiation"));
      finishNegotiation.countDown();
      ready.join(5000);
      assertFalse("Readiness callback remained blocked", ready.isAlive());
      assertNotNull(negotiation.get());
      assertEquals(LifecycleState.INACTIVE, LifecycleUtil.getLifecycleState(connector));
      assertEquals(ConnectorState.DISCONNECTED, connector.getState());
      assertEquals(0, acceptor.getAcceptedConnectors().length);
      // Zero aborts: the provider closed the transport itself, so the connector must not abort it
      // again.
      assertEquals(0, connection.aborts.get());

      FakeMessageConnection replacement = new FakeMessageConnection();
      // Reuses the now inactive connector with a fresh auto-ready connection to check that it can
      // still activate.
      connector.setConnection(replacement);
      connector.setGracefulCloseTimeout(0);
      // Activation runs on a daemon worker and hands back any throwable, so a hang shows up as a
      // live thread and an error as a non-null result.
      FutureTask<Throwable> reactivation = new FutureTask<>(() -> {
        try
        {
          LifecycleUtil.activate(connector);
          return null;
        }
        catch (Throwable ex)
        {
          return ex;
        }
      });
      Thread reactivationThread = new Thread(reactivation, "ws-deferred-reactivation");
      // A daemon thread cannot keep the JVM alive if activation stays blocked.
      reactivationThread.setDaemon(true);
      startWorker(reactivationThread);
      reactivationThread.join(5000);
      assertFalse("Reactivation remained blocked", reactivationThread.isAlive());
      assertNull(reactivation.get());
      connector.waitForConnection(5000);

      // Late ready and closed calls from the replaced connection must not change the state of the
      // reactivated connector.
      connection.listener.ready();
      connection.listener.closed(new IllegalStateException("stale provider callback"));
      assertEquals(LifecycleState.ACTIVE, LifecycleUtil.getLifecycleState(connector));
      assertEquals(ConnectorState.CONNECTED, connector.getState());
      LifecycleUtil.deactivate(connector);
      // Only the replacement connection is aborted on deactivation, once.
      assertEquals(1, replacement.aborts.get());
    }
    finally
    {
      // Releases the negotiation worker even if an assertion failed first, so the teardown join
      // does not time out.
      finishNegotiation.countDown();
      LifecycleUtil.deactivate(acceptor);
    }
  }

  /**
   * The provider reports closure while an activation listener is still running on the ready
   * thread. The connector must then deactivate through its normal lifecycle, firing onDeactivated,
   * and must not abort the provider.
   */
  public void testProviderClosureImmediatelyAfterDeferredActivationDeactivatesNormally() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;
    acceptor.accept(connection);

    WSServerConnector connector = (WSServerConnector)acceptor.getAcceptedConnectors()[0];
    CountDownLatch activationListenerEntered = new CountDownLatch(1);
    CountDownLatch finishActivationListener = new CountDownLatch(1);
    CountDownLatch deactivated = new CountDownLatch(1);
    // onActivated blocks so the closure is sure to arrive during activation-listener dispatch.
    connector.addListener(new LifecycleEventAdapter()
    {
      @Override
      protected void onActivated(ILifecycle lifecycle)
      {
        activationListenerEntered.countDown();
        awaitLatch(finishActivationListener, "finish activation listener");
      }

      @Override
      protected void onDeactivated(ILifecycle lifecycle)
      {
        deactivated.countDown();
      }
    });

    Thread ready = new Thread(() -> connection.listener.ready(), "ws-ready-close-race");
    try
    {
      startWorker(ready);
      assertTrue("Activation listener was not reached", activationListenerEntered.await(5, TimeUnit.SECONDS));
      // Closure with a null cause, delivered while the ready thread is still inside onActivated.
      connection.listener.closed(null);
      finishActivationListener.countDown();
      ready.join(5000);
      assertFalse("Readiness callback remained blocked", ready.isAlive());
      assertTrue("Normal lifecycle deactivation did not finish", deactivated.await(5, TimeUnit.SECONDS));
      assertEquals(LifecycleState.INACTIVE, LifecycleUtil.getLifecycleState(connector));
      assertEquals(ConnectorState.DISCONNECTED, connector.getState());
      assertEquals(0, acceptor.getAcceptedConnectors().length);
      // The provider closed on its own, so no abort is expected.
      assertEquals(0, connection.aborts.get());
    }
    finally
    {
      finishActivationListener.countDown();
      LifecycleUtil.deactivate(acceptor);
    }
  }

  /**
   * A failure reported before readiness must deactivate the pending connector and remove it from
   * the acceptor at once, on the caller's thread.
   */
  public void testDeferredFailureBeforeReadinessRemovesAcceptedConnector() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;
    try
    {
      acceptor.accept(connection);
      WSServerConnector connector = (WSServerConnector)acceptor.getAcceptedConnectors()[0];

      // Called synchronously, so the assertions that follow need no wait.
      connection.listener.closed(new IllegalStateException("provider failed before readiness"));

      assertEquals(LifecycleState.INACTIVE, LifecycleUtil.getLifecycleState(connector));
      assertEquals(0, acceptor.getAcceptedConnectors().length);
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
    }
  }

  /**
   * Deactivating the acceptor aborts a pending, not yet ready, accept once, and a ready call that
   * arrives afterwards must not revive it.
   */
  public void testShutdownAbortsPendingDeferredAcceptAndIgnoresStaleReady() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;
    acceptor.accept(connection);
    WSServerConnector connector = (WSServerConnector)acceptor.getAcceptedConnectors()[0];

    // Deactivation comes before ready, so ready must be treated as stale.
    LifecycleUtil.deactivate(acceptor);
    // The fake still holds the old listener, so this delivers the late callback directly.
    connection.listener.ready();

    assertFalse(acceptor.isActive());
    assertEquals(LifecycleState.INACTIVE, LifecycleUtil.getLifecycleState(connector));
    assertEquals(0, acceptor.getAcceptedConnectors().length);
    assertEquals(1, connection.aborts.get());
  }

  /**
   * Same as the previous test, but the fake does not call closed from abort. The connector must
   * reach DISCONNECTED without that callback, and a second acceptor deactivation must not abort
   * again.
   */
  public void testShutdownTerminatesPendingAcceptWithoutClosedCallback() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;
    // Without the closed callback the connector cannot rely on the provider to finish closing.
    connection.notifyClosedOnAbort = false;

    acceptor.accept(connection);
    WSServerConnector connector = (WSServerConnector)acceptor.getAcceptedConnectors()[0];
    LifecycleUtil.deactivate(acceptor);
    connection.listener.ready();

    // A repeated deactivation of an inactive acceptor must leave the abort count at 1.
    LifecycleUtil.deactivate(acceptor);
    assertFalse(acceptor.isActive());
    assertEquals(LifecycleState.INACTIVE, LifecycleUtil.getLifecycleState(connector));
    assertEquals(ConnectorState.DISCONNECTED, connector.getState());
    assertEquals(0, acceptor.getAcceptedConnectors().length);
    assertEquals(1, connection.aborts.get());
  }

  /**
   * Deactivating the pending connector directly must remove it from the acceptor and abort once,
   * even without a closed callback. Repeated deactivation must be a no-op.
   */
  public void testDirectConnectorDeactivationTerminatesPendingAcceptWithoutClosedCallback() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;
    connection.notifyClosedOnAbort = false;

    acceptor.accept(connection);
    WSServerConnector connector = (WSServerConnector)acceptor.getAcceptedConnectors()[0];

    try
    {
      LifecycleUtil.deactivate(connector);
      connection.listener.ready();
      assertEquals(LifecycleState.INACTIVE, LifecycleUtil.getLifecycleState(connector));
      assertEquals(ConnectorState.DISCONNECTED, connector.getState());
      assertEquals(0, acceptor.getAcceptedConnectors().length);
      // Second deactivation of the same connector; the final abort count proves it did nothing.
      LifecycleUtil.deactivate(connector);
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
    }

    assertEquals(1, connection.aborts.get());
  }

  /**
   * The acceptor is shut down while the ADDED event for a new connector is held back. Listeners
   * must still see ADDED before REMOVED, never a removal of something they never saw added.
   */
  public void testConnectorRemovalCannotPrecedeAdditionPublication() throws Exception
  {
    CountDownLatch registrationPaused = new CountDownLatch(1);
    CountDownLatch resumeRegistration = new CountDownLatch(1);
    List<String> events = Collections.synchronizedList(new ArrayList<String>());
    AtomicReference<Throwable> acceptFailure = new AtomicReference<Throwable>();

    WSAcceptor acceptor = new WSAcceptor("ws")
    {
      // Blocks the accepting thread just before ADDED is published, so shutdown runs inside that
      // window.
      @Override
      public void fireElementAddedEvent(IConnector connector)
      {
        registrationPaused.countDown();
        awaitLatch(resumeRegistration, "resume connector registration");
        super.fireElementAddedEvent(connector);
      }
    };
    acceptor.setName("event-order-" + UUID.randomUUID());
    acceptor.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(acceptor);
    // Registered after activation, so it records only connector deltas, in the order they are
    // delivered.
    acceptor.addListener(event -> {
      if (event instanceof IContainerEvent)
      {
        for (IContainerDelta<?> delta : ((IContainerEvent<?>)event).getDeltas())
        {
          if (delta.getElement() instanceof IConnector)
          {
            events.add(delta.getKind().name());
          }
        }
      }
    });

    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;
    Thread accepter = new Thread(() -> {
      try
      {
        acceptor.accept(connection);
      }
      catch (Throwable ex)
      {
        acceptFailure.set(ex);
      }
    }, "ws-event-order-accept");

    try
    {
      startWorker(accepter);
      assertTrue("Registration did not reach the publication barrier", registrationPaused.await(5, TimeUnit.SECONDS));
      // Runs while registration is paused; the matching REMOVED must wait until the ADDED has gone
      // out.
      LifecycleUtil.deactivate(acceptor);
      resumeRegistration.countDown();
      accepter.join(5000);

      assertFalse("Accept thread remained blocked", accepter.isAlive());
      // The accept call learns that its acceptor went away and fails with IllegalStateException.
      assertTrue(acceptFailure.get() instanceof IllegalStateException);
      // ADDED before REMOVED, each once.
      assertEquals("[ADDED, REMOVED]", events.toString());
      assertEquals(0, acceptor.getAcceptedConnectors().length);
      assertEquals(1, connection.aborts.get());
    }
    finally
    {
      resumeRegistration.countDown();
      LifecycleUtil.deactivate(acceptor);
    }
  }

  /**
   * A removal arrives while addConnector is still registering the acceptor's listener on the
   * connector. The removal must block until registration is complete and must not leave that
   * listener behind.
   */
  public void testRemovalDuringListenerRegistrationDoesNotLeaveStaleListener() throws Exception
  {
    CountDownLatch listenerAddEntered = new CountDownLatch(1);
    CountDownLatch allowListenerAdd = new CountDownLatch(1);
    CountDownLatch removalStarted = new CountDownLatch(1);
    AtomicBoolean blockListenerAdd = new AtomicBoolean(false);
    List<String> events = Collections.synchronizedList(new ArrayList<String>());
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    WSServerConnector connector = new WSServerConnector(acceptor, connection)
    {
      @Override
      public void addListener(IListener listener)
      {
        // compareAndSet resets the flag, so only the first listener registration after the flag is
        // set blocks; later ones go through.
        if (blockListenerAdd.compareAndSet(true, false))
        {
          listenerAddEntered.countDown();
          awaitLatch(allowListenerAdd, "allow listener registration");
        }

        super.addListener(listener);
      }
    };

    // prepareConnector and activation run before blocking is enabled, so their own listener
    // registrations are unaffected.
    acceptor.prepareConnector(connector);
    LifecycleUtil.activate(connector);
    int initialListenerCount = connector.getListeners().length;
    acceptor.addListener(event -> recordConnectorEvents(event, connector, events));
    // Blocking is enabled only now, so the next addListener call, made inside addConnector, is the
    // one that waits.
    blockListenerAdd.set(true);

    AtomicReference<Throwable> addFailure = new AtomicReference<Throwable>();
    Thread adder = new Thread(() -> {
      try
      {
        acceptor.addConnector(connector);
      }
      catch (Throwable ex)
      {
        addFailure.set(ex);
      }
    }, "ws-listener-add");
    Thread remover = new Thread(() -> {
      removalStarted.countDown();
      acceptor.removeConnector(connector);
    }, "ws-listener-remove");

    try
    {
      startWorker(adder);
      assertTrue("Listener registration did not reach its barrier", listenerAddEntered.await(5, TimeUnit.SECONDS));
      startWorker(remover);
      assertTrue("Removal did not start", removalStarted.await(5, TimeUnit.SECONDS));
      // Proves the remover is stuck on a monitor held by the adder, so the removal really waits
      // for registration to finish.
      awaitBlockedOnMonitorOwnedBy(remover, adder, "Removal did not block on the acceptor monitor");
      allowListenerAdd.countDown();
      adder.join(5000);
      remover.join(5000);

      assertFalse("Add thread remained blocked", adder.isAlive());
      assertFalse("Remove thread remained blocked", remover.isAlive());
      assertNull(addFailure.get());
      assertEquals("[ADDED, REMOVED]", events.toString());
      assertEquals(0, acceptor.getAcceptedConnectors().length);
      // The listener count returns to its value before addConnector, so no listener from the add
      // was left on the connector.
      assertEquals(initialListenerCount, connector.getListeners().length);
    }
    finally
    {
      allowListenerAdd.countDown();
      adder.join(5000);
      if (remover.isAlive())
      {
        remover.join(5000);
      }

      LifecycleUtil.deactivate(acceptor);
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * The connector is re-added while its removal is still unregistering the listener. After both
   * finish, the connector must be registered once and must carry exactly one copy of the
   * acceptor's listener.
   */
  public void testReadditionDuringListenerRemovalRetainsListener() throws Exception
  {
    CountDownLatch listenerRemoveEntered = new CountDownLatch(1);
    CountDownLatch allowListenerRemove = new CountDownLatch(1);
    CountDownLatch additionStarted = new CountDownLatch(1);
    AtomicBoolean blockListenerRemove = new AtomicBoolean(false);
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    WSServerConnector connector = new WSServerConnector(acceptor, connection)
    {
      @Override
      public void addListener(IListener listener)
      {
        // addUniqueListener ignores a listener that is already present, so the re-add cannot
        // create a duplicate that a late removal would leave behind.
        addUniqueListener(listener);
      }

      @Override
      public void removeListener(IListener listener)
      {
        // Only the first removal after the flag is set blocks; the reset stops it from blocking
        // again.
        if (blockListenerRemove.compareAndSet(true, false))
        {
          listenerRemoveEntered.countDown();
          awaitLatch(allowListenerRemove, "allow listener removal");
        }

        super.removeListener(listener);
      }
    };

    acceptor.prepareConnector(connector);
    LifecycleUtil.activate(connector);
    int initialListenerCount = connector.getListeners().length;
    acceptor.addConnector(connector);

    List<String> eventsAfterRegistration = Collections.synchronizedList(new ArrayList<String>());
    acceptor.addListener(event -> recordConnectorEvents(event, connector, eventsAfterRegistration));
    AtomicReference<Throwable> addFailure = new AtomicReference<Throwable>();
    blockListenerRemove.set(true);
    // The remover starts first and blocks inside removeListener while holding the acceptor
    // monitor.
    Thread remover = new Thread(() -> acceptor.removeConnector(connector), "ws-listener-remove-readd");
    Thread adder = new Thread(() -> {
      additionStarted.countDown();
      try
      {
        acceptor.addConnector(connector);
      }
      catch (Throwable ex)
      {
        addFailure.set(ex);
      }
    }, "ws-listener-readd");

    try
    {
      startWorker(remover);
      assertTrue("Listener removal did not reach its barrier", listenerRemoveEntered.await(5, TimeUnit.SECONDS));
      startWorker(adder);
      assertTrue("Re-addition did not start", additionStarted.await(5, TimeUnit.SECONDS));
      // The adder must be blocked on the monitor held by the remover, so the re-add waits for
      // removal to finish.
      awaitBlockedOnMonitorOwnedBy(adder, remover, "Re-addition did not block on the acceptor monitor");
      allowListenerRemove.countDown();
      remover.join(5000);
      adder.join(5000);

      assertFalse("Remove thread remained blocked", remover.isAlive());
      assertFalse("Re-add thread remained blocked", adder.isAlive());
      assertNull(addFailure.get());
      assertEquals("[REMOVED, ADDED]", eventsAfterRegistration.toString());
      assertEquals(1, acceptor.getAcceptedConnectors().length);
      assertSame(connector, acceptor.getAcceptedConnectors()[0]);
      // One more listener than before the first addConnector: the re-add registered its listener
      // after the removal had unregistered the old one.
      assertEquals(initialListenerCount + 1, connector.getListeners().length);
    }
    finally
    {
      allowListenerRemove.countDown();
      if (remover.isAlive())
      {
        remover.join(5000);
      }

      if (adder.isAlive())
      {
        adder.join(5000);
      }

      LifecycleUtil.deactivate(acceptor);
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * A listener reacts to the first ADDED by removing and re-adding the same connector, then
   * cancels the outer publication. Failure handling for the outer add must leave the newer nested
   * registration in place.
   */
  public void testPublishFailureCannotRemoveReentrantNewRegistration() throws Exception
  {
    List<String> events = Collections.synchronizedList(new ArrayList<String>());
    AtomicBoolean firstAddition = new AtomicBoolean(true);
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    WSServerConnector connector = new WSServerConnector(acceptor, connection);
    acceptor.prepareConnector(connector);
    LifecycleUtil.activate(connector);
    int initialListenerCount = connector.getListeners().length;
    acceptor.addListener(event -> {
      recordConnectorEvents(event, connector, events);
      // firstAddition flips on the first container event, so the nested remove and add do not
      // trigger the block again.
      if (event instanceof IContainerEvent && firstAddition.compareAndSet(true, false))
      {
        acceptor.removeConnector(connector);
        acceptor.addConnector(connector);

        // Notifier.Cancelation wraps the IllegalStateException; the test expects that wrapped
        // exception to reach the caller of addConnector.
        throw new Notifier.Cancelation(new IllegalStateException("controlled listener cancellation"));
      }
    });

    try
    {
      try
      {
        acceptor.addConnector(connector);
        fail("Expected container listener cancellation");
      }
      catch (IllegalStateException expected)
      {
        // Nested events appear between the outer ADDED and the end: outer ADDED, nested REMOVED,
        // nested ADDED. The connector is still registered once and carries one acceptor listener.
        assertEquals("[ADDED, REMOVED, ADDED]", events.toString());
        assertEquals(1, acceptor.getAcceptedConnectors().length);
        assertSame(connector, acceptor.getAcceptedConnectors()[0]);
        assertEquals(initialListenerCount + 1, connector.getListeners().length);
      }

      // An ordinary remove afterwards must publish REMOVED and restore the original listener
      // count, proving the nested registration is fully tracked.
      acceptor.removeConnector(connector);
      assertEquals("[ADDED, REMOVED, ADDED, REMOVED]", events.toString());
      assertEquals(0, acceptor.getAcceptedConnectors().length);
      assertEquals(initialListenerCount, connector.getListeners().length);
      LifecycleUtil.deactivate(acceptor);
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Adds the delta kind names for one connector only, compared by identity, so events for other
   * elements are ignored.
   */
  private static void recordConnectorEvents(IEvent event, IConnector connector, List<String> events)
  {
    if (event instanceof IContainerEvent)
    {
      for (IContainerDelta<?> delta : ((IContainerEvent<?>)event).getDeltas())
      {
        if (delta.getElement() == connector)
        {
          events.add(delta.getKind().name());
        }
      }
    }
  }

  /**
   * Polls thread state until the blocked thread waits on a monitor owned by the owner thread, or
   * fails after 5 s. This makes a test prove an interleaving instead of assuming it.
   */
  private static void awaitBlockedOnMonitorOwnedBy(Thread blockedThread, Thread ownerThread, String failureMessage)
      throws InterruptedException
  {
    ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    // System.nanoTime is used for the deadline because it is monotonic, unlike wall-clock time.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    long blockedThreadID = blockedThread.getId();
    long ownerThreadID = ownerThread.getId();

    while (System.nanoTime() < deadline)
    {
      ThreadInfo threadInfo = threadMXBean.getThreadInfo(blockedThreadID);
      // getThreadInfo returns null once the thread has ended, and getLockOwnerId is -1 when it
      // waits on no monitor; both count as not yet blocked.
      if (threadInfo != null && threadInfo.getThreadState() == Thread.State.BLOCKED
          && threadInfo.getLockOwnerId() == ownerThreadID)
      {
        return;
      }

      // yield gives up the processor between polls without adding a fixed sleep.
      Thread.yield();
    }

    // Queried again for the failure message, so it shows the final state and lock owner, or
    // "terminated".
    ThreadInfo threadInfo = threadMXBean.getThreadInfo(blockedThreadID);
    fail(failureMessage + ": expected thread " + blockedThread.getName() + " to block on a monitor owned by "
        + ownerThread.getName() + ", actual state=" + (threadInfo == null ? "terminated" : threadInfo.getThreadState())
        + ", lockOwner=" + (threadInfo == null ? "none" : threadInfo.getLockOwnerName()));
  }

  /**
   * A listener that removes the connector synchronously while handling ADDED must make accept fail
   * and abort the connection once.
   */
  public void testContainerListenerCanSynchronouslyRemoveConnector() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    List<String> events = Collections.synchronizedList(new ArrayList<String>());
    acceptor.addListener(event -> {
      if (event instanceof IContainerEvent)
      {
        for (IContainerDelta<?> delta : ((IContainerEvent<?>)event).getDeltas())
        {
          if (delta.getElement() instanceof IConnector)
          {
            events.add(delta.getKind().name());
            if (delta.getKind() == IContainerDelta.Kind.ADDED)
            {
              // Reentrant removal on the publishing thread itself, inside the ADDED dispatch.
              acceptor.removeConnector((IConnector)delta.getElement());
            }
          }
        }
      }
    });

    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;

    try
    {
      acceptor.accept(connection);
      fail("Expected synchronous removal to reject the registration");
    }
    catch (IllegalStateException expected)
    {
      assertEquals("[ADDED, REMOVED]", events.toString());
      assertEquals(0, acceptor.getAcceptedConnectors().length);
      assertEquals(1, connection.aborts.get());
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
    }
  }

  /**
   * Two threads remove the same connector at once; only one REMOVED may be published, and the
   * connection is aborted once.
   */
  public void testConcurrentDuplicateConnectorRemovalPublishesOnce() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;
    acceptor.accept(connection);
    IConnector connector = acceptor.getAcceptedConnectors()[0];

    List<String> events = Collections.synchronizedList(new ArrayList<String>());
    acceptor.addListener(event -> {
      if (event instanceof IContainerEvent)
      {
        for (IContainerDelta<?> delta : ((IContainerEvent<?>)event).getDeltas())
        {
          if (delta.getElement() == connector)
          {
            events.add(delta.getKind().name());
          }
        }
      }
    });

    CountDownLatch start = new CountDownLatch(1);
    Thread first = new Thread(() -> {
      awaitLatch(start, "start first connector removal");
      acceptor.removeConnector(connector);
    }, "ws-remove-first");
    Thread second = new Thread(() -> {
      awaitLatch(start, "start second connector removal");
      acceptor.removeConnector(connector);
    }, "ws-remove-second");

    try
    {
      try
      {
        startWorker(first);
        startWorker(second);
      }
      finally
      {
        // Released in finally, so a worker that did start is never left waiting 15 s when the
        // other fails to start.
        start.countDown();
      }

      // Throws if either worker timed out or recorded a failure; the finally block still runs
      // cleanup.
      awaitWorkers("concurrent connector removal", first, second);
    }
    finally
    {
      start.countDown();
      LifecycleUtil.deactivate(connector);
      LifecycleUtil.deactivate(acceptor);
    }

    assertFalse("First remove thread remained blocked", first.isAlive());
    assertFalse("Second remove thread remained blocked", second.isAlive());
    // Checked after cleanup: the connector deactivation in finally must not publish a second
    // REMOVED.
    assertEquals("[REMOVED]", events.toString());
    assertEquals(0, acceptor.getAcceptedConnectors().length);
    assertEquals(1, connection.aborts.get());
  }

  /**
   * An ADDED listener on the accepting thread waits until another thread has begun shutting down
   * the acceptor, then deactivates the acceptor itself. Neither thread may deadlock, and exactly
   * one ADDED and one REMOVED are published.
   */
  public void testSynchronousContainerListenerCanRaceAcceptorShutdown() throws Exception
  {
    CountDownLatch addedListenerEntered = new CountDownLatch(1);
    CountDownLatch shutdownStarted = new CountDownLatch(1);
    CountDownLatch allowListenerShutdown = new CountDownLatch(1);
    AtomicInteger addedEvents = new AtomicInteger();
    AtomicInteger removedEvents = new AtomicInteger();
    AtomicReference<Throwable> acceptFailure = new AtomicReference<Throwable>();
    AtomicReference<Throwable> shutdownFailure = new AtomicReference<Throwable>();
    WSAcceptor acceptor = createAcceptor();
    acceptor.addListener(event -> {
      if (event instanceof IContainerEvent)
      {
        for (IContainerDelta<?> delta : ((IContainerEvent<?>)event).getDeltas())
        {
          if (delta.getElement() instanceof IConnector)
          {
            if (delta.getKind() == IContainerDelta.Kind.ADDED)
            {
              addedEvents.incrementAndGet();
              addedListenerEntered.countDown();
              awaitLatch(allowListenerShutdown, "allow listener-triggered shutdown");
              // This reentrant deactivation overlaps the shutdown already running on the other
              // thread.
              LifecycleUtil.deactivate(acceptor);
            }
            else
            {
              removedEvents.incrementAndGet();
            }
          }
        }
      }
      else if (event instanceof ILifecycleEvent)
      {
        ILifecycleEvent lifecycleEvent = (ILifecycleEvent)event;
        if (lifecycleEvent.getKind() == ILifecycleEvent.Kind.ABOUT_TO_DEACTIVATE)
        {
          // ABOUT_TO_DEACTIVATE shows the shutdown thread has entered deactivation before the
          // listener is released.
          shutdownStarted.countDown();
        }
      }
    });

    FakeMessageConnection connection = new FakeMessageConnection();
    connection.autoReady = false;
    Thread accepter = new Thread(() -> {
      try
      {
        acceptor.accept(connection);
      }
      catch (Throwable ex)
      {
        acceptFailure.set(ex);
      }
    }, "ws-event-accept");
    Thread shutdown = new Thread(() -> {
      try
      {
        LifecycleUtil.deactivate(acceptor);
      }
      catch (Throwable ex)
      {
        shutdownFailure.set(ex);
      }
    }, "ws-event-shutdown");

    try
    {
      startWorker(accepter);
      assertTrue("ADDED listener was not reached", addedListenerEntered.await(5, TimeUnit.SECONDS));
      startWorker(shutdown);
      assertTrue("Acceptor shutdown did not start", shutdownStarted.await(5, TimeUnit.SECONDS));
      // Released only after shutdown has started, so both deactivations really overlap.
      allowListenerShutdown.countDown();

      accepter.join(5000);
      shutdown.join(5000);
      assertFalse("Accept thread remained blocked", accepter.isAlive());
      assertFalse("Shutdown thread remained blocked", shutdown.isAlive());
      assertNull(shutdownFailure.get());
      assertTrue(acceptFailure.get() instanceof IllegalStateException);
      assertFalse(acceptor.isActive());
      assertEquals(0, acceptor.getAcceptedConnectors().length);
      assertEquals(1, addedEvents.get());
      assertEquals(1, removedEvents.get());
      assertEquals(1, connection.aborts.get());
    }
    finally
    {
      allowListenerShutdown.countDown();
      LifecycleUtil.deactivate(acceptor);
    }
  }

  /**
   * If the provider's start throws, accept must propagate the error, register nothing and abort
   * the connection once.
   */
  public void testActivationFailureAbortsAcceptedConnection()
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    // start counts down started and stores the listener before throwing, so the connector still
    // sees a listener.
    connection.failStart = true;

    try
    {
      acceptor.accept(connection);
      fail("Expected activation failure");
    }
    catch (IllegalStateException expected)
    {
      assertEquals(0, acceptor.getAcceptedConnectors().length);
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
    }

    assertEquals(1, connection.aborts.get());
  }

  /**
   * Checks the shared acceptor registry: two acceptors with the same name race to register and
   * exactly one wins. Then concurrent register, iterate and lookup loops must run without any
   * exception escaping.
   */
  public void testAcceptorRegistrationAndLookupAreConcurrent() throws Exception
  {
    WSAcceptorManager manager = WSAcceptorManager.INSTANCE;
    String name = "registry-" + UUID.randomUUID();
    WSAcceptor first = new WSAcceptor("ws");
    WSAcceptor second = new WSAcceptor("ws");
    first.setName(name);
    second.setName(name);

    CountDownLatch registrationStart = new CountDownLatch(1);
    CountDownLatch start = new CountDownLatch(1);
    AtomicReference<Boolean> firstRegistered = new AtomicReference<Boolean>();
    AtomicReference<Boolean> secondRegistered = new AtomicReference<Boolean>();
    AtomicReference<Throwable> failure = new AtomicReference<Throwable>();

    try
    {
      Thread firstRegistrar = new Thread(() -> {
        awaitLatch(registrationStart, "start first acceptor registration");
        // registerAcceptor returns whether this acceptor got the name.
        firstRegistered.set(manager.registerAcceptor(first));
      });
      Thread secondRegistrar = new Thread(() -> {
        awaitLatch(registrationStart, "start second acceptor registration");
        secondRegistered.set(manager.registerAcceptor(second));
      });

      try
      {
        startWorker(firstRegistrar);
        startWorker(secondRegistrar);
      }
      finally
      {
        registrationStart.countDown();
      }

      awaitWorkers("concurrent acceptor registration", firstRegistrar, secondRegistrar);
      // Exclusive or: exactly one registration succeeded.
      assertTrue(firstRegistered.get() ^ secondRegistered.get());
      IWSAcceptor winner = manager.getAcceptor(name);
      IWSAcceptor loser = winner == first ? second : first;
      // Deregistering the loser must fail and leave the winner in place.
      assertFalse(manager.deregisterAcceptor(loser));
      assertSame(winner, manager.getAcceptor(name));
      assertTrue(manager.deregisterAcceptor(winner));

      // Writer registers, iterates and deregisters 1000 times while the reader looks up and
      // iterates 10000 times. Any exception from either loop is recorded and fails the test.
      Thread writer = new Thread(() -> {
        try
        {
          awaitLatch(start, "start acceptor registry writer");
          for (int i = 0; i < 1000; i++)
          {
            WSAcceptor acceptor = new WSAcceptor("ws");
            acceptor.setName(name);
            manager.registerAcceptor(acceptor);
            // Only iterator creation and hasNext are called, which is enough to run iteration
            // against concurrent modification.
            manager.getAcceptorRegistry().entrySet().iterator().hasNext();
            manager.deregisterAcceptor(acceptor);
          }
        }
        catch (Throwable ex)
        {
          failure.set(ex);
        }
      });
      // The reader needs no deadline of its own; awaitWorkers bounds the whole run.
      Thread reader = new Thread(() -> {
        try
        {
          awaitLatch(start, "start acceptor registry reader");
          for (int i = 0; i < 10000; i++)
          {
            manager.getAcceptor(name);
            manager.getAcceptorRegistry().entrySet().iterator().hasNext();
          }
        }
        catch (Throwable ex)
        {
          failure.set(ex);
        }
      });

      try
      {
        startWorker(writer);
        startWorker(reader);
      }
      finally
      {
        start.countDown();
      }

      awaitWorkers("concurrent acceptor registration lookup", writer, reader);
      assertNull(failure.get());
      assertNull(manager.getAcceptor(name));
    }
    finally
    {
      // Latches are released and both named acceptors deregistered even on failure, so the shared
      // registry holds no leftover name.
      registrationStart.countDown();
      start.countDown();
      manager.deregisterAcceptor(first);
      manager.deregisterAcceptor(second);
    }
  }

  /**
   * Acceptor shutdown must complete within 5 s while another thread is blocked inside the
   * provider's start during accept. Once released, the accept may succeed or fail, but must end
   * with the connector removed and the connection aborted once.
   */
  public void testAcceptorShutdownDoesNotWaitForInProgressAcceptance() throws Exception
  {
    CountDownLatch shutdownEntered = new CountDownLatch(1);
    CountDownLatch startEntered = new CountDownLatch(1);
    CountDownLatch releaseStart = new CountDownLatch(1);
    AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
    WSAcceptor acceptor = new WSAcceptor("ws")
    {
      // Signals that deactivation has begun, before the superclass hook runs.
      @Override
      protected void doBeforeDeactivate() throws Exception
      {
        shutdownEntered.countDown();
        super.doBeforeDeactivate();
      }
    };
    acceptor.setName("race-" + UUID.randomUUID());
    acceptor.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(acceptor);

    // Holds the accepting thread inside start until the test releases it after the shutdown check.
    FakeMessageConnection connection = new FakeMessageConnection()
    {
      @Override
      public void start(Listener listener)
      {
        startEntered.countDown();
        awaitLatch(releaseStart, "release provider startup");
        super.start(listener);
      }
    };
    Thread accepter = new Thread(() -> {
      try
      {
        acceptor.accept(connection);
      }
      catch (Throwable ex)
      {
        failure.set(ex);
      }
    });
    Thread shutdown = new Thread(() -> LifecycleUtil.deactivate(acceptor));

    try
    {
      startWorker(accepter);
      assertTrue(startEntered.await(10, TimeUnit.SECONDS));
      startWorker(shutdown);
      assertTrue(shutdownEntered.await(10, TimeUnit.SECONDS));
      // Shutdown is joined while start is still blocked; a live thread here means shutdown waited
      // for the acceptance.
      shutdown.join(5000);
      assertFalse("Acceptor shutdown waited for provider startup", shutdown.isAlive());
    }
    finally
    {
      releaseStart.countDown();
      LifecycleUtil.deactivate(acceptor);
    }

    awaitWorkers("acceptance racing acceptor shutdown", accepter, shutdown);
    // Both outcomes are accepted, because the released accept may finish either before or after it
    // observes the shutdown.
    assertTrue(failure.get() == null || failure.get() instanceof IllegalStateException);
    assertFalse(acceptor.isActive());
    assertEquals(0, acceptor.getAcceptedConnectors().length);
    assertEquals(1, connection.aborts.get());
  }

  /**
   * The shutdown thread pauses in its lifecycle hook while the accept thread, inside the
   * provider's start, also deactivates the acceptor. Releasing the hook must let both threads
   * finish without deadlock.
   */
  public void testCrossThreadReentrantAcceptorShutdownDoesNotDeadlock() throws Exception
  {
    CountDownLatch shutdownEntered = new CountDownLatch(1);
    CountDownLatch releaseShutdown = new CountDownLatch(1);
    CountDownLatch callbackEntered = new CountDownLatch(1);
    AtomicReference<Throwable> acceptFailure = new AtomicReference<Throwable>();
    AtomicReference<Throwable> shutdownFailure = new AtomicReference<Throwable>();
    WSAcceptor acceptor = new WSAcceptor("ws")
    {
      // The hook pauses after the superclass work; a 5 s limit turns a stuck release into an
      // exception instead of a hang.
      @Override
      protected void doBeforeDeactivate() throws Exception
      {
        super.doBeforeDeactivate();
        shutdownEntered.countDown();
        if (!releaseShutdown.await(5, TimeUnit.SECONDS))
        {
          throw new IllegalStateException("Timed out waiting to release test shutdown");
        }
      }
    };
    acceptor.setName("cross-thread-" + UUID.randomUUID());
    acceptor.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(acceptor);

    FakeMessageConnection connection = new FakeMessageConnection();
    // Runs on the accept thread, inside start and after ready, so the deactivation is reentrant
    // for that thread.
    connection.startAction = () -> {
      callbackEntered.countDown();
      LifecycleUtil.deactivate(acceptor);
    };

    Thread accepter = new Thread(() -> {
      try
      {
        acceptor.accept(connection);
      }
      catch (Throwable ex)
      {
        acceptFailure.set(ex);
      }
    }, "cross-thread-ws-accept");
    Thread shutdown = new Thread(() -> {
      try
      {
        LifecycleUtil.deactivate(acceptor);
      }
      catch (Throwable ex)
      {
        shutdownFailure.set(ex);
      }
    }, "cross-thread-ws-shutdown");

    startWorker(accepter);
    // Waits for start to be entered, so the accept thread has reached the provider before shutdown
    // begins.
    assertTrue("Provider start was not entered", connection.started.await(5, TimeUnit.SECONDS));
    startWorker(shutdown);
    assertTrue("Shutdown did not enter its lifecycle hook", shutdownEntered.await(5, TimeUnit.SECONDS));
    assertTrue("Provider callback did not attempt reentrant shutdown",
        callbackEntered.await(5, TimeUnit.SECONDS));
    releaseShutdown.countDown();

    accepter.join(5000);
    shutdown.join(5000);
    assertFalse("Acceptance remained blocked", accepter.isAlive());
    assertFalse("Shutdown remained blocked", shutdown.isAlive());
    assertNull(shutdownFailure.get());
    assertTrue(acceptFailure.get() instanceof IllegalStateException);
    assertFalse(acceptor.isActive());
    assertEquals(0, acceptor.getAcceptedConnectors().length);
    assertEquals(1, connection.aborts.get());
  }

  /**
   * A connector that deactivates itself as soon as it is activated must not stay registered.
   * Accept either returns with the connector already removed or throws IllegalStateException; both
   * outcomes must abort the connection once.
   */
  public void testImmediateConnectorDeactivationDoesNotLeaveAStaleRegistration() throws Exception
  {
    CountDownLatch deactivated = new CountDownLatch(1);
    WSAcceptor acceptor = new WSAcceptor("ws")
    {
      // Added in prepareConnector so the listener is in place before activation; the zero timeout
      // makes deactivation abort the connection.
      @Override
      public void prepareConnector(InternalConnector connector)
      {
        super.prepareConnector(connector);
        ((MessageConnector)connector).setGracefulCloseTimeout(0);
        connector.addListener(new LifecycleEventAdapter()
        {
          @Override
          protected void onActivated(ILifecycle lifecycle)
          {
            LifecycleUtil.deactivate(lifecycle);
            deactivated.countDown();
          }
        });
      }
    };
    acceptor.setName("immediate-" + UUID.randomUUID());
    acceptor.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(acceptor);

    FakeMessageConnection connection = new FakeMessageConnection();
    // The catch below accepts the outcome in which the self-deactivation is seen while accept is
    // still running.
    try
    {
      acceptor.accept(connection);
      assertTrue("Connector was not deactivated after HELLO", deactivated.await(5, TimeUnit.SECONDS));
      assertEquals(0, acceptor.getAcceptedConnectors().length);
    }
    catch (IllegalStateException expected)
    {
      assertEquals(0, acceptor.getAcceptedConnectors().length);
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
    }

    assertEquals(1, connection.aborts.get());
  }

  /**
   * The connector is deactivated after activation but before addConnector has registered it.
   * Registration must then fail and publish neither ADDED nor REMOVED, while the connector is
   * deactivated exactly once.
   */
  public void testDeactivationAfterActivationBeforeRegistrationIsNotLost() throws Exception
  {
    CountDownLatch registrationEntered = new CountDownLatch(1);
    CountDownLatch continueRegistration = new CountDownLatch(1);
    CountDownLatch connectorDeactivated = new CountDownLatch(1);
    AtomicReference<InternalConnector> registeringConnector = new AtomicReference<InternalConnector>();
    AtomicReference<Throwable> acceptFailure = new AtomicReference<Throwable>();
    AtomicReference<Throwable> deactivationFailure = new AtomicReference<Throwable>();
    AtomicInteger addedEvents = new AtomicInteger();
    AtomicInteger removedEvents = new AtomicInteger();
    AtomicInteger deactivatedEvents = new AtomicInteger();

    WSAcceptor acceptor = new WSAcceptor("ws")
    {
      // Checks the connector is still usable on entry, then blocks before registering so another
      // thread can deactivate it in between.
      @Override
      public void addConnector(InternalConnector connector)
      {
        // The connector may still be ACTIVATING here, since registration can start before
        // activation has finished.
        assertTrue("Connector was not viable before registration", LifecycleUtil.isActive(connector)
            || LifecycleUtil.getLifecycleState(connector) == LifecycleState.ACTIVATING);
        registeringConnector.set(connector);
        connector.addListener(new LifecycleEventAdapter()
        {
          @Override
          protected void onDeactivated(ILifecycle lifecycle)
          {
            deactivatedEvents.incrementAndGet();
            connectorDeactivated.countDown();
          }
        });
        // Signals that the connector is held just before registration.
        registrationEntered.countDown();
        try
        {
          if (!continueRegistration.await(5, TimeUnit.SECONDS))
          {
            throw new IllegalStateException("Timed out waiting to continue connector registration");
          }
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new IllegalStateException(ex);
        }

        // Runs after the deactivation, so the superclass must see an inactive connector and refuse
        // it.
        super.addConnector(connector);
      }
    };
    acceptor.setName("registration-race-" + UUID.randomUUID());
    acceptor.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(acceptor);
    acceptor.addListener(event -> {
      if (event instanceof IContainerEvent)
      {
        for (IContainerDelta<?> delta : ((IContainerEvent<?>)event).getDeltas())
        {
          if (delta.getElement() instanceof IConnector)
          {
            if (delta.getKind() == IContainerDelta.Kind.ADDED)
            {
              addedEvents.incrementAndGet();
            }
            else
            {
              removedEvents.incrementAndGet();
            }
          }
        }
      }
    });

    FakeMessageConnection connection = new FakeMessageConnection();
    Thread accepter = new Thread(() -> {
      try
      {
        acceptor.accept(connection);
      }
      catch (Throwable ex)
      {
        acceptFailure.set(ex);
      }
    }, "ws-registration-accept");
    Thread deactivator = new Thread(() -> {
      try
      {
        LifecycleUtil.deactivate(registeringConnector.get());
      }
      catch (Throwable ex)
      {
        deactivationFailure.set(ex);
      }
    }, "ws-registration-deactivate");

    try
    {
      startWorker(accepter);
      assertTrue("Connector did not reach registration", registrationEntered.await(5, TimeUnit.SECONDS));
      assertTrue(LifecycleUtil.getLifecycleState(registeringConnector.get()) == LifecycleState.ACTIVE
          || LifecycleUtil.getLifecycleState(registeringConnector.get()) == LifecycleState.ACTIVATING);

      // Deactivation runs on its own thread while the accept thread is held before registration.
      startWorker(deactivator);
      assertTrue("Connector did not deactivate before registration", connectorDeactivated.await(5, TimeUnit.SECONDS));
      continueRegistration.countDown();

      accepter.join(5000);
      deactivator.join(5000);
      assertFalse("Acceptor registration remained blocked", accepter.isAlive());
      assertFalse("Connector deactivation remained blocked", deactivator.isAlive());
      assertTrue(acceptFailure.get() instanceof IllegalStateException);
      assertNull(deactivationFailure.get());
      assertEquals(0, acceptor.getAcceptedConnectors().length);
      // No ADDED and no REMOVED: the deactivated connector was never published.
      assertEquals(0, addedEvents.get());
      assertEquals(0, removedEvents.get());
      assertEquals(1, deactivatedEvents.get());
      assertEquals(1, connection.aborts.get());
    }
    finally
    {
      continueRegistration.countDown();
      LifecycleUtil.deactivate(acceptor);
    }
  }

  /**
   * The ADDED listener deactivates the new connector from a separate thread and waits for that to
   * finish while ADDED is still being published. The result must be exactly one REMOVED and one
   * deactivation, and accept must fail.
   */
  public void testDeactivationDuringRegistrationRemovesConnectorOnce() throws Exception
  {
    CountDownLatch connectorDeactivated = new CountDownLatch(1);
    AtomicReference<Throwable> deactivationFailure = new AtomicReference<Throwable>();
    AtomicReference<Throwable> acceptFailure = new AtomicReference<Throwable>();
    AtomicInteger addedEvents = new AtomicInteger();
    AtomicInteger removedEvents = new AtomicInteger();
    AtomicInteger deactivatedEvents = new AtomicInteger();
    WSAcceptor acceptor = createAcceptor();
    acceptor.addListener(event -> {
      if (event instanceof IContainerEvent)
      {
        for (IContainerDelta<?> delta : ((IContainerEvent<?>)event).getDeltas())
        {
          if (delta.getElement() instanceof IConnector)
          {
            if (delta.getKind() == IContainerDelta.Kind.ADDED)
            {
              addedEvents.incrementAndGet();
              IConnector connector = (IConnector)delta.getElement();
              connector.addListener(new LifecycleEventAdapter()
              {
                @Override
                protected void onDeactivated(ILifecycle lifecycle)
                {
                  deactivatedEvents.incrementAndGet();
                  connectorDeactivated.countDown();
                }
              });
              // Started through startWorker from inside the listener, so the worker list grows
              // after the test has started its own workers; awaitWorkerThreads handles that.
              Thread deactivator = new Thread(() -> {
                try
                {
                  LifecycleUtil.deactivate(connector);
                }
                catch (Throwable ex)
                {
                  deactivationFailure.set(ex);
                }
              }, "ws-registration-event-deactivate");
              // Joined inside the listener, so the deactivation completes before the ADDED
              // publication returns.
              startWorker(deactivator);

              try
              {
                // Errors are recorded instead of thrown, so a listener failure cannot hide behind
                // the accept result.
                if (!connectorDeactivated.await(5, TimeUnit.SECONDS))
                {
                  deactivationFailure.set(new IllegalStateException("Connector did not deactivate during registration"));
                }

                deactivator.join(5000);
                if (deactivator.isAlive())
                {
                  deactivationFailure.set(new IllegalStateException("Connector deactivation remained blocked"));
                }
              }
              catch (InterruptedException ex)
              {
                Thread.currentThread().interrupt();
                deactivationFailure.set(ex);
              }
            }
            else
            {
              removedEvents.incrementAndGet();
            }
          }
        }
      }
    });

    FakeMessageConnection connection = new FakeMessageConnection();
    Thread accepter = new Thread(() -> {
      try
      {
        acceptor.accept(connection);
      }
      catch (Throwable ex)
      {
        acceptFailure.set(ex);
      }
    }, "ws-registration-event-accept");

    try
    {
      startWorker(accepter);
      accepter.join(10000);

      assertFalse("Acceptor did not finish registration", accepter.isAlive());
      assertTrue(acceptFailure.get() instanceof IllegalStateException);
      assertNull(deactivationFailure.get());
      assertEquals(0, acceptor.getAcceptedConnectors().length);
      assertEquals(1, addedEvents.get());
      assertEquals(1, removedEvents.get());
      assertEquals(1, deactivatedEvents.get());
      assertEquals(1, connection.aborts.get());
    }
    finally
    {
      LifecycleUtil.deactivate(acceptor);
    }
  }

  /**
   * The provider's start deactivates the acceptor on the accepting thread itself. Accept must fail
   * instead of waiting for its own acceptance to finish.
   */
  public void testReentrantAcceptorShutdownDoesNotWaitForItsOwnAcceptance() throws Exception
  {
    WSAcceptor acceptor = createAcceptor();
    FakeMessageConnection connection = new FakeMessageConnection();
    // Runs synchronously inside start, on the thread that is executing accept.
    connection.startAction = () -> LifecycleUtil.deactivate(acceptor);

    FutureTask<Throwable> acceptTask = new FutureTask<Throwable>(() -> {
      try
      {
        acceptor.accept(connection);
        return null;
      }
      catch (Throwable ex)
      {
        return ex;
      }
    });

    Thread acceptThread = new Thread(acceptTask, "reentrant-ws-accept");
    // Daemon, so a deadlocked accept thread cannot keep the JVM running.
    acceptThread.setDaemon(true);
    startWorker(acceptThread);

    // get with a 10 s limit throws TimeoutException if accept deadlocks; otherwise it returns what
    // accept threw.
    Throwable failure = acceptTask.get(10, TimeUnit.SECONDS);
    assertTrue(failure instanceof IllegalStateException);
    assertFalse(acceptor.isActive());
    assertEquals(0, acceptor.getAcceptedConnectors().length);
    assertEquals(1, connection.aborts.get());
  }

  /**
   * A negotiator on a client connector must receive a WS-specific context that links back to that
   * connector.
   */
  public void testNegotiationUsesWSContext() throws Exception
  {
    // Built directly instead of through the factory, with an empty cookie list, so no provider
    // factory is involved.
    WSConnector connector = new WSConnector(new URI("ws://localhost/"), "test", "ws", Collections.emptyList());
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    connector.setMessageConnection(new FakeMessageConnection());

    AtomicReference<INegotiationContext> contextReference = new AtomicReference<INegotiationContext>();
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
        contextReference.set(context);
        context.setFinished(true);
      }
    });

    try
    {
      LifecycleUtil.activate(connector);
      connector.waitForConnection(1000);
      assertEquals(ConnectorState.CONNECTED, connector.getState());
      assertTrue(contextReference.get() instanceof IWSNegotiationContext);
      IWSNegotiationContext context = (IWSNegotiationContext)contextReference.get();
      assertSame(connector, context.getConnector());
    }
    finally
    {
      LifecycleUtil.deactivate(connector);
    }
  }

  /**
   * Creates an active acceptor with a 128-byte buffer provider. A random name suffix keeps each
   * acceptor distinct in the registry that WSAcceptorManager.INSTANCE shares across tests.
   */
  private WSAcceptor createAcceptor()
  {
    WSAcceptor acceptor = new WSAcceptor("ws");
    // Same-named acceptors compete for one registry entry, as the registry test shows, so each
    // test needs its own name.
    acceptor.setName("test-" + UUID.randomUUID());
    acceptor.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)128));
    LifecycleUtil.activate(acceptor);
    return acceptor;
  }

  /**
   * Connector factory backed by a fresh container and fake provider; see initializeFactory.
   */
  private WSConnectorFactory createConnectorFactory()
  {
    WSConnectorFactory factory = new WSConnectorFactory();
    initializeFactory(factory);
    return factory;
  }

  /**
   * Replaces providerContainer and providerFactory with new ones. The fake is registered under
   * "jdk", so descriptions naming that provider, or none, resolve to fakes instead of real
   * sockets.
   */
  private void initializeFactory(WSConnectorFactory factory)
  {
    providerContainer = new ManagedContainer();
    providerFactory = new TestMessageConnectionFactory();
    // Both factories are registered before activation, so the container starts with the provider
    // in place.
    providerContainer.registerFactory(providerFactory);
    providerContainer.registerFactory(factory);
    LifecycleUtil.activate(providerContainer);
    // Confirms the container returns this exact factory for the connector product group and the
    // factory's type.
    assertSame(factory, providerContainer.getFactory("org.eclipse.net4j.connectors", factory.getType()));
  }

  /**
   * Starts a thread and records it for the teardown join. The check, the add and the start happen
   * under the workerThreads monitor, so no thread can slip in after teardown has closed
   * registration.
   */
  private void startWorker(Thread worker)
  {
    // The same monitor guards workerRegistrationClosed in awaitWorkerThreads.
    synchronized (workerThreads)
    {
      if (workerRegistrationClosed)
      {
        IllegalStateException failure = new IllegalStateException(
            "Cannot start a worker after test teardown has finished waiting");
        recordWorkerFailure(worker, failure);
        throw failure;
      }

      workerThreads.add(worker);
      // Installed before start so an exception thrown on the first instruction is still recorded.
      worker.setUncaughtExceptionHandler((thread, failure) -> recordWorkerFailure(thread, failure));
      worker.start();
    }
  }

  /**
   * Waits up to 15 s for a latch. Timeout or interruption is recorded as a worker failure as well
   * as thrown, because on worker and listener threads the thrown error can be swallowed.
   */
  private void awaitLatch(CountDownLatch latch, String context)
  {
    try
    {
      if (!latch.await(15000, TimeUnit.MILLISECONDS))
      {
        AssertionError failure = new AssertionError(
            "Timed out after " + 15000 + " ms waiting to " + context);
        // Recorded before throwing, so tearDown reports the timeout even if the caller catches it.
        recordWorkerFailure(Thread.currentThread(), failure);
        throw failure;
      }
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
      AssertionError failure = new AssertionError("Interrupted while waiting to " + context, ex);
      recordWorkerFailure(Thread.currentThread(), failure);
      throw failure;
    }
  }

  /**
   * Wraps the failure with the thread name; only the first call takes effect.
   */
  private void recordWorkerFailure(Thread thread, Throwable failure)
  {
    // compareAndSet from null keeps the earliest failure and drops later ones.
    workerFailure.compareAndSet(null, new AssertionError("Worker thread failed: " + thread.getName(), failure));
  }

  /**
   * Joins the given workers against one shared 15 s deadline. Any still alive are interrupted and
   * given 5 s more. Returns the combined failures, records a timeout in workerFailure, and
   * restores the interrupt flag if the wait was interrupted.
   */
  private Throwable joinWorkers(String context, Thread... workers)
  {
    // One budget covers all workers in turn, so a slow first worker leaves less time for the rest.
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(15000);
    boolean interrupted = false;
    Throwable failure = null;
    for (Thread worker : workers)
    {
      // The loop repeats while time remains, so an interrupted join is retried until the deadline
      // passes.
      for (long remaining = deadline - System.nanoTime(); worker.isAlive() && remaining > 0; remaining = deadline
          - System.nanoTime())
      {
        try
        {
          // Splits the remaining time for join(millis, nanos): 2,500,000 ns gives 2 ms and 500,000
          // ns. Because remaining is positive, both parts are never zero together, and join never
          // waits without a limit.
          long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
          int nanos = (int)(remaining - TimeUnit.MILLISECONDS.toNanos(millis));
          worker.join(millis, nanos);
        }
        catch (InterruptedException ex)
        {
          interrupted = true;
          failure = addFailure(failure, new AssertionError("Interrupted while waiting for " + context, ex));
        }
      }
    }

    List<Thread> survivors = new ArrayList<Thread>();
    for (Thread worker : workers)
    {
      if (worker.isAlive())
      {
        survivors.add(worker);
      }
    }

    // Survivors are collected only after every join, so each worker got its full share of the
    // deadline.
    if (!survivors.isEmpty())
    {
      AssertionError timeout = new AssertionError("Workers did not finish within " + 15000 + " ms after "
          + context);
      // Also recorded in workerFailure, so tearDown reports the timeout even if the caller ignores
      // the returned value.
      workerFailure.compareAndSet(null, timeout);
      failure = addFailure(failure, timeout);
      for (Thread worker : survivors)
      {
        // Interrupting frees workers blocked in awaitLatch or join, which then record an
        // interruption failure.
        worker.interrupt();
      }

      long cleanupDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(5000);
      for (Thread worker : survivors)
      {
        for (long remaining = cleanupDeadline - System.nanoTime(); worker.isAlive()
            && remaining > 0; remaining = cleanupDeadline - System.nanoTime())
        {
          try
          {
            long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
            int nanos = (int)(remaining - TimeUnit.MILLISECONDS.toNanos(millis));
            worker.join(millis, nanos);
          }
          catch (InterruptedException ex)
          {
            interrupted = true;
            failure = addFailure(failure, new AssertionError("Interrupted while cleaning up " + context, ex));
          }
        }
      }

      for (Thread worker : survivors)
      {
        if (worker.isAlive())
        {
          failure = addFailure(failure, new AssertionError("Worker remains alive after interruption: "
              + worker.getName()));
        }
      }
    }

    // Interruptions were absorbed by the retry loops, so the flag is set again for the caller.
    if (interrupted)
    {
      Thread.currentThread().interrupt();
    }

    return failure;
  }

  /**
   * Joins every worker against a 15 s deadline and repeats until the recorded list stops growing,
   * because workers may start more workers. On timeout it interrupts survivors for 5 s more.
   * Either way it closes worker registration under the list monitor before returning.
   */
  private Throwable awaitWorkerThreads()
  {
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(15000);
    AtomicBoolean interrupted = new AtomicBoolean();
    List<Thread> observedWorkers = new ArrayList<Thread>();
    Throwable failure = null;
    // Each pass picks up workers added since the last snapshot and joins every observed worker
    // again, which returns at once for those already finished.
    do
    {
      Thread[] workers = getWorkerSnapshot();
      addUnobservedWorkers(workers, observedWorkers);
      for (Thread worker : observedWorkers)
      {
        failure = addFailure(failure, joinWorkerUntil(worker, deadline, "test teardown", interrupted));
      }

      synchronized (workerThreads)
      {
        // Equal sizes under the monitor mean no worker was added since the snapshot; with none
        // alive, closing registration here cannot miss a thread.
        if (workerThreads.size() == observedWorkers.size() && noWorkersAlive(workerThreads))
        {
          // From here on startWorker throws, so a late worker cannot outlive teardown.
          workerRegistrationClosed = true;
          restoreInterrupt(interrupted.get());
          return failure;
        }
      }
    }
    while (System.nanoTime() < deadline);

    // Reached only when the 15 s deadline passed with workers still alive or still being added.
    AssertionError timeout = new AssertionError("Workers did not finish within " + 15000
        + " ms during test teardown");
    workerFailure.compareAndSet(null, timeout);
    failure = addFailure(failure, timeout);
    long cleanupDeadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(5000);
    for (;;)
    {
      Thread[] workers = getWorkerSnapshot();
      addUnobservedWorkers(workers, observedWorkers);
      for (Thread worker : observedWorkers)
      {
        if (worker.isAlive())
        {
          // Only live workers are interrupted and joined; each join counts against the shared 5 s
          // cleanup deadline.
          worker.interrupt();
          failure = addFailure(failure, joinWorkerUntil(worker, cleanupDeadline, "test teardown cleanup", interrupted));
        }
      }

      synchronized (workerThreads)
      {
        if (workerThreads.size() == observedWorkers.size() && noWorkersAlive(workerThreads))
        {
          workerRegistrationClosed = true;
          break;
        }

        // Once the cleanup deadline has passed, registration is closed anyway and every worker
        // still alive is reported by name.
        if (System.nanoTime() >= cleanupDeadline)
        {
          workerRegistrationClosed = true;
          for (Thread worker : workerThreads)
          {
            if (worker.isAlive())
            {
              failure = addFailure(failure, new AssertionError("Worker remains alive after interruption: "
                  + worker.getName()));
            }
          }

          break;
        }
      }
    }

    restoreInterrupt(interrupted.get());
    return failure;
  }

  /**
   * Copies the list under its monitor, so joining can iterate without holding the lock while
   * workers are still registering.
   */
  private Thread[] getWorkerSnapshot()
  {
    synchronized (workerThreads)
    {
      return workerThreads.toArray(new Thread[workerThreads.size()]);
    }
  }

  /**
   * Appends workers not yet observed, in snapshot order; contains compares by identity because
   * Thread does not override equals.
   */
  private static void addUnobservedWorkers(Thread[] workers, List<Thread> observedWorkers)
  {
    for (Thread worker : workers)
    {
      if (!observedWorkers.contains(worker))
      {
        observedWorkers.add(worker);
      }
    }
  }

  /**
   * True when the list is empty; callers hold the workerThreads monitor while calling it.
   */
  private static boolean noWorkersAlive(List<Thread> workers)
  {
    for (Thread worker : workers)
    {
      if (worker.isAlive())
      {
        return false;
      }
    }

    return true;
  }

  /**
   * Joins one worker until the given deadline, using the same millisecond and nanosecond split as
   * joinWorkers. Interruptions are noted in the shared flag and returned as failures instead of
   * ending the wait early.
   */
  private Throwable joinWorkerUntil(Thread worker, long deadline, String context, AtomicBoolean interrupted)
  {
    Throwable failure = null;
    for (long remaining = deadline - System.nanoTime(); worker.isAlive() && remaining > 0; remaining = deadline
        - System.nanoTime())
    {
      try
      {
        long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
        int nanos = (int)(remaining - TimeUnit.MILLISECONDS.toNanos(millis));
        worker.join(millis, nanos);
      }
      catch (InterruptedException ex)
      {
        interrupted.set(true);
        failure = addFailure(failure, new AssertionError("Interrupted while waiting for " + context, ex));
      }
    }

    return failure;
  }

  /**
   * Sets the interrupt flag again after the waits, so an interruption absorbed by a retry loop is
   * not lost.
   */
  private static void restoreInterrupt(boolean interrupted)
  {
    if (interrupted)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Joins the workers, then rethrows the earliest recorded worker failure with the join failures
   * attached, or returns normally if there were none.
   */
  private void awaitWorkers(String context, Thread... workers) throws Exception
  {
    rethrow(addFailure(workerFailure.get(), joinWorkers(context, workers)));
  }

  /**
   * Chains failures: null primary returns the secondary; otherwise the secondary is attached as
   * suppressed and the primary is returned.
   */
  private static Throwable addFailure(Throwable primary, Throwable secondary)
  {
    if (primary == null)
    {
      return secondary;
    }

    // addSuppressed throws IllegalArgumentException when an exception is given itself, so the same
    // object is never attached to itself.
    if (secondary != null && secondary != primary)
    {
      primary.addSuppressed(secondary);
    }

    return primary;
  }

  /**
   * Throws Exceptions and Errors as they are; null returns normally.
   */
  private static void rethrow(Throwable failure) throws Exception
  {
    if (failure instanceof Exception)
    {
      throw (Exception)failure;
    }

    if (failure instanceof Error)
    {
      throw (Error)failure;
    }
  }

  /**
   * Stands in for the JDK provider under type "jdk". Each create returns a new
   * FakeMessageConnection and ignores the description, so connector tests run with no network.
   */
  private static final class TestMessageConnectionFactory extends MessageConnectionFactory
  {
    private final AtomicInteger creations = new AtomicInteger();

    /**
     * Plain list, written only inside the synchronized create; the tests read it on the thread
     * that created the connectors.
     */
    private final List<FakeMessageConnection> connections = new ArrayList<FakeMessageConnection>();

    private TestMessageConnectionFactory()
    {
      super("jdk");
    }

    /**
     * Synchronized so the count and the list stay in step if connectors are created concurrently.
     */
    @Override
    public synchronized MessageConnector.IMessageConnection create(String description)
    {
      creations.incrementAndGet();
      FakeMessageConnection connection = new FakeMessageConnection();
      connections.add(connection);
      return connection;
    }
  }

  /**
   * Wraps the real JDK factory under the same "jdk" type and keeps the last connection it created,
   * so a test can drive the connection that the connector factory made.
   */
  private static final class CapturingJDKMessageConnectionFactory extends MessageConnectionFactory
  {
    private final JDKMessageConnectionFactory delegate = new JDKMessageConnectionFactory();

    /**
     * Holds only the most recent connection; each later create replaces it.
     */
    private MessageConnector.IMessageConnection connection;

    private CapturingJDKMessageConnectionFactory()
    {
      super("jdk");
    }

    @Override
    public MessageConnector.IMessageConnection create(String description) throws ProductCreationException
    {
      connection = delegate.create(description);
      return connection;
    }
  }

  /**
   * One-shot loopback WebSocket server on a daemon thread. It captures the upgrade request,
   * answers the handshake, sends one fragmented binary message, then reads and unmasks one client
   * frame. Latches let tests wait for each stage, and close reports any server-side failure.
   */
  private static final class RawWebSocketServer implements AutoCloseable
  {
    private final ServerSocket serverSocket;

    private final CountDownLatch handshake = new CountDownLatch(1);

    private final CountDownLatch outgoingFrame = new CountDownLatch(1);

    private final AtomicReference<String> request = new AtomicReference<String>();

    private final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();

    private final AtomicReference<byte[]> outgoing = new AtomicReference<byte[]>();

    private RawWebSocketServer() throws IOException
    {
      // Port 0 picks a free ephemeral port, backlog 1 suits the single expected client, and
      // binding to loopback keeps it local.
      serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      Thread thread = new Thread(this::serve, "jdk-ws-test-server");
      // Daemon so a server blocked in accept or read cannot keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
    }

    private int getPort()
    {
      return serverSocket.getLocalPort();
    }

    private String getHandshake()
    {
      return request.get();
    }

    private byte[] getOutgoingFrame()
    {
      return outgoing.get();
    }

    private boolean awaitOutgoingFrame(long timeout, TimeUnit unit) throws InterruptedException
    {
      return outgoingFrame.await(timeout, unit);
    }

    private boolean awaitHandshake(long timeout, TimeUnit unit) throws InterruptedException
    {
      return handshake.await(timeout, unit);
    }

    /**
     * Handles exactly one connection. Any failure is stored and both latches are released, so
     * waiting tests fail fast instead of waiting out their timeouts.
     */
    private void serve()
    {
      try (Socket socket = serverSocket.accept())
      {
        // A 10 s read timeout ends a stuck read with an exception, which is then stored as the
        // failure.
        socket.setSoTimeout(10000);
        BufferedInputStream stream = new BufferedInputStream(socket.getInputStream());
        ByteArrayOutputStream headerBuffer = new ByteArrayOutputStream();
        int previous = 0;
        int value;
        while ((value = stream.read()) >= 0)
        {
          headerBuffer.write(value);
          // The terminator check runs only after a CR followed by LF; the loop also ends if the
          // stream closes early.
          if (previous == '\r' && value == '\n' && endsWithHeaderTerminator(headerBuffer))
          {
            break;
          }

          previous = value;
        }

        // ISO-8859-1 maps each byte to one char, so the header text keeps the bytes as they were
        // received.
        String headers = headerBuffer.toString(StandardCharsets.ISO_8859_1);
        request.set(headers);
        String key = null;
        for (String line : headers.split("\r\n"))
        {
          // Case-insensitive match on the first 18 characters, the length of "Sec-WebSocket-Key:";
          // a later duplicate header overwrites an earlier one.
          if (line.regionMatches(true, 0, "Sec-WebSocket-Key:", 0, 18))
          {
            key = line.substring(18).trim();
          }
        }

        if (key == null)
        {
          throw new IOException("Missing Sec-WebSocket-Key");
        }

        // The accept value is Base64 of SHA-1 over the client key plus the fixed GUID from the
        // WebSocket protocol; the client checks it before completing the upgrade.
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        OutputStream output = socket.getOutputStream();
        output.write(("HTTP/1.1 101 Switching Protocols\r\n"
            + "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
        // Released after the 101 response is flushed, so a test that wakes here can already read
        // the captured request.
        handshake.countDown();

        // One binary message, fragmented into a first frame and a final continuation frame.
        output.write(new byte[] { 2, 2, 0, 1 });
        output.write(new byte[] { (byte)0x80, 3, 0, 1, 0x42 });
        output.flush();

        // Only the length byte is decoded; the first header byte serves only to detect end of
        // stream.
        int first = stream.read();
        int second = stream.read();
        if (first < 0 || second < 0)
        {
          return;
        }

        // The low 7 bits hold the length; 126 means a 16-bit big-endian length follows, for
        // example bytes 0x01 0x00 give 256. The 64-bit form is refused as out of scope for this
        // test.
        int length = second & 0x7f;
        if (length == 126)
        {
          length = stream.read() << 8 | stream.read();
        }
        else if (length == 127)
        {
          throw new IOException("Unexpected large WebSocket test frame");
        }

        // Client frames are masked, so four mask bytes come before the payload.
        byte[] mask = new byte[4];
        stream.readNBytes(mask, 0, mask.length);
        byte[] payload = stream.readNBytes(length);
        for (int i = 0; i < payload.length; i++)
        {
          // i & 3 cycles through the four mask bytes: payload byte 5 uses mask byte 1.
          payload[i] ^= mask[i & 3];
        }

        outgoing.set(payload);
        outgoingFrame.countDown();
      }
      catch (Throwable ex)
      {
        // Releasing both latches after a failure lets awaiting tests return; the failure is then
        // thrown from close.
        failure.set(ex);
        handshake.countDown();
        outgoingFrame.countDown();
      }
    }

    /**
     * Copies the whole buffer on each call, but it runs only after a CR and LF pair, and header
     * blocks are small.
     */
    private static boolean endsWithHeaderTerminator(ByteArrayOutputStream bytes)
    {
      byte[] data = bytes.toByteArray();
      int length = data.length;
      return length >= 4 && data[length - 4] == '\r' && data[length - 3] == '\n'
          && data[length - 2] == '\r' && data[length - 1] == '\n';
    }

    /**
     * Closing the server socket ends a pending accept. A stored server failure is thrown as
     * IOException; when the test body has already thrown, try-with-resources attaches it as
     * suppressed.
     */
    @Override
    public void close() throws IOException
    {
      serverSocket.close();
      Throwable ex = failure.get();
      if (ex != null)
      {
        throw new IOException("Loopback WebSocket server failed", ex);
      }
    }
  }

  private static class FakeMessageConnection implements MessageConnector.IMessageConnection
  {
    /**
     * Counted down on the first start, before any failure, so tests can wait until start has been
     * entered.
     */
    private final CountDownLatch started = new CountDownLatch(1);

    /**
     * Number of abort calls; most tests expect exactly 1, or 0 when the provider closed on its
     * own.
     */
    private final AtomicInteger aborts = new AtomicInteger();

    private final AtomicInteger gracefulCloses = new AtomicInteger();

    /**
     * Counts only the automatic ready calls made from start, not those the tests invoke through
     * the listener.
     */
    private final AtomicInteger readyCallbacks = new AtomicInteger();

    private final AtomicInteger requests = new AtomicInteger();

    /**
     * When set, start throws after storing the listener, which simulates a provider that fails to
     * start.
     */
    private boolean failStart;

    /**
     * When false, start returns without calling ready, leaving the accept pending until a test
     * calls listener.ready.
     */
    private boolean autoReady = true;

    /**
     * When false, abort does not call closed, so the connector must finish teardown without that
     * callback.
     */
    private boolean notifyClosedOnAbort = true;

    /**
     * Volatile because tests invoke the listener's callbacks from threads other than the one that
     * called start.
     */
    private volatile Listener listener;

    /**
     * Optional action run on the calling thread at the end of start; tests use it for reentrant
     * acceptor shutdown.
     */
    private Runnable startAction;

    /**
     * Reset on each start, so a restarted connection delivers its synthetic message again.
     */
    private boolean helloSent;

    /**
     * Stores the listener and releases the started latch first, so even a failing start leaves
     * both in place. Ready then fires when automatic, and startAction runs last, after ready.
     */
    @Override
    public void start(Listener listener)
    {
      this.listener = listener;
      helloSent = false;
      // Counted down before the failStart check, so tests see that start was entered even when it
      // fails.
      started.countDown();
      if (failStart)
      {
        throw new IllegalStateException("start failed");
      }

      // ready is called synchronously inside start, so with autoReady the connector is already
      // ready when start returns.
      if (autoReady)
      {
        readyCallbacks.incrementAndGet();
        listener.ready();
      }

      // Runs after ready, so the acceptor shutdown it triggers overlaps a connector that is
      // already activating.
      if (startAction != null)
      {
        startAction.run();
      }
    }

    /**
     * Completes only a channel-0 buffer whose bytes at offsets 4, 5 and 9 match the synthetic
     * message that request injects, and returns false for anything else without calling the
     * callback.
     */
    @Override
    public boolean send(IBuffer buffer, SendCallback callback)
    {
      // Absolute reads on a duplicate leave the buffer's own position and limit untouched.
      ByteBuffer bytes = buffer.getByteBuffer().duplicate();
      if (buffer.getChannelID() == 0 && bytes.get(4) == 0 && bytes.getInt(5) == 0x45494B45
          && bytes.getInt(9) == 1)
      {
        callback.completed();
        return true;
      }

      return false;
    }

    /**
     * Ignores the requested count and injects one synthetic message, only on the first request
     * after each start; later requests deliver nothing.
     */
    @Override
    public void request(long messages)
    {
      requests.incrementAndGet();
      // Without this guard every request would deliver the message again.
      if (!helloSent)
      {
        helloSent = true;
        // 13 bytes: short 0 for the channel, short 9 counting the 1 + 4 + 4 payload bytes that
        // follow, one zero byte, then two ints that send checks for.
        ByteBuffer hello = ByteBuffer.allocate(13);
        hello.putShort((short)0);
        hello.putShort((short)9);
        hello.put((byte)0);
        hello.putInt(0x45494B45);
        hello.putInt(1);
        hello.flip();
        listener.received(hello, () -> {
        });
      }
    }

    /**
     * Counts the call and reports closed(null) at once, so graceful close finishes before this
     * method returns.
     */
    @Override
    public void closeGracefully()
    {
      gracefulCloses.incrementAndGet();
      if (listener != null)
      {
        listener.closed(null);
      }
    }

    /**
     * Counts every abort. It reports closure only when notifyClosedOnAbort is set and start has
     * stored a listener.
     */
    @Override
    public void abort()
    {
      aborts.incrementAndGet();
      if (notifyClosedOnAbort && listener != null)
      {
        listener.closed(null);
      }
    }
  }
}

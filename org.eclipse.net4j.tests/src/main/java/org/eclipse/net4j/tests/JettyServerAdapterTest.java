/*
 * Tests a Jetty WebSocket adapter that connects Jetty session callbacks to a Net4j message
 * connection. It covers receive credit versus Jetty demand, zero-copy inbound delivery, graceful
 * close, abort and send completion, and full upgrades through a real Jetty server. Most tests
 * build the adapter reflectively with createAdapter over a proxy acceptor, start it with a
 * listener, call onWebSocketOpen with a ControlledSession proxy, and then drive it through
 * request, closeGracefully, send and the Session.Listener callbacks. ControlledSession counts
 * demand, sends, closes and pongs. deliverBinary and deliverClose each spend one recorded
 * outstanding demand first, so a test fails if it feeds a frame Jetty would not have asked for.
 * The server tests bind Jetty to an ephemeral local port and check either that the accepted
 * connector is added and removed, or that a rejected upgrade creates no connector.
 */
package org.eclipse.net4j.tests;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.buffer.BufferState;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.tests.signal.IntRequest;
import org.eclipse.net4j.tests.signal.TestSignalProtocol;
import org.eclipse.net4j.util.container.ContainerEventAdapter;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IContainer;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.tests.AbstractOMTest;
import org.eclipse.net4j.ws.IWSAcceptor;
import org.eclipse.net4j.ws.IWSConnector;
import org.eclipse.net4j.ws.WSSUtil;
import org.eclipse.net4j.ws.WSUtil;
import org.eclipse.net4j.ws.jetty.server.JettyWSUtil;
import org.eclipse.spi.net4j.MessageConnector.IMessageConnection;

/**
 * Unit tests run against a proxied Jetty session, so every demand, send and close is visible as a
 * counter; the server tests use real HTTP upgrades on a local port.
 */
public class JettyServerAdapterTest extends AbstractOMTest
{
   /**
    * No receive credit is ever requested here. The only demand comes from closeGracefully, so
    * demandCount starts at 1. Each discarded frame spends one demand, and the adapter renews it,
    * giving 2 and then 3. The last demand carries the peer close, which must produce exactly one
    * closed(null).
    */
   public void testGracefulCloseDiscardsMultipleUncreditedMessagesAndContinuesDemand()
   {
      ControlledSession controlled = new ControlledSession();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      AtomicInteger closes = new AtomicInteger();
      AtomicInteger received = new AtomicInteger();
      adapter.start(new IMessageConnection.Listener()
      {
         @Override
         public void ready()
         {
         }

         @Override
         public void received(ByteBuffer message, Runnable endOfMessage)
         {
            received.incrementAndGet();
            // This listener releases at once, but it should never run, because no frame may reach
            // it without credit.
            endOfMessage.run();
         }

         @Override
         public void writable()
         {
         }

         @Override
         public void closed(Throwable cause)
         {
            assertNull(cause);
            closes.incrementAndGet();
         }
      });
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);
      // Graceful close with zero credit. The adapter still has to demand callbacks so that it can
      // see the peer's close frame.
      adapter.closeGracefully();

      // Two complete messages arrive before Net4j has extended credit. They must be discarded one by
      // one, while Jetty keeps renewing its callback demand and the peer's close progresses.
      deliverBinary(adapter, controlled, validFrame(), new AtomicInteger());
      assertEquals(2, controlled.demandCount);
      deliverBinary(adapter, controlled, validFrame(), new AtomicInteger());
      assertEquals(3, controlled.demandCount);
      // This needs the demand renewed after the second discard. Without it, deliverClose itself
      // throws the "without callback demand" assertion.
      deliverClose(adapter, controlled);

      assertEquals(0, received.get());
      assertEquals(1, closes.get());
   }

   /**
    * One credit is granted before graceful close, so the frame that arrives during close must
    * reach the listener. Jetty's callback must complete even though the listener never runs
    * endOfMessage.
    */
   public void testGracefulCloseDeliversCreditedJettyMessageWithoutWaitingForLease()
   {
      ControlledSession controlled = new ControlledSession();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      AtomicInteger closes = new AtomicInteger();
      AtomicInteger received = new AtomicInteger();
      adapter.start(new IMessageConnection.Listener()
      {
         @Override
         public void ready()
         {
         }

         @Override
         public void received(ByteBuffer message, Runnable endOfMessage)
         {
            // The adapter hands Jetty's payload over as a read-only view, not as a writable copy.
            assertTrue(message.isReadOnly());
            received.incrementAndGet();
            // Deliberately retain the read-only Jetty view until after succeed().
         }

         @Override
         public void writable()
         {
         }

         @Override
         public void closed(Throwable cause)
         {
            assertNull(cause);
            closes.incrementAndGet();
         }
      });
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);
      // One Net4j credit gives one Jetty demand, which deliverBinary below spends.
      adapter.request(1);
      adapter.closeGracefully();

      AtomicInteger completed = new AtomicInteger();
      deliverBinary(adapter, controlled, ByteBuffer.wrap(new byte[] { 0, 1 }), completed);
      // completed is 1 although the listener never released the message. During graceful close the
      // Jetty callback does not wait for the Net4j lease to end.
      assertEquals(1, completed.get());

      // deliverClose needs another outstanding demand, so the adapter must have re-armed demand
      // after admitting the credited frame.
      deliverClose(adapter, controlled);
      assertEquals(1, received.get());
      assertEquals(1, closes.get());
   }

   /**
    * Inbound payloads are passed to Net4j without copying. Each Jetty callback stays open until
    * the matching endOfMessage runs, and demand for the next message does not depend on releasing
    * the previous one.
    */
   public void testInboundPayloadRemainsZeroCopyUntilNet4jBufferRelease()
   {
      ControlledSession controlled = new ControlledSession();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      AtomicInteger received = new AtomicInteger();
      AtomicInteger completed = new AtomicInteger();
      AtomicReference<Throwable> failure = new AtomicReference<>();
      AtomicReference<ByteBuffer> firstMessage = new AtomicReference<>();
      AtomicReference<ByteBuffer> secondMessage = new AtomicReference<>();
      AtomicReference<Runnable> firstEndOfMessage = new AtomicReference<>();
      AtomicReference<Runnable> secondEndOfMessage = new AtomicReference<>();
      adapter.start(new IMessageConnection.Listener()
      {
         @Override
         public void ready()
         {
         }

         @Override
         public void received(ByteBuffer message, Runnable endOfMessage)
         {
            // The first and second deliveries keep their buffer and release runnable apart, so the
            // test can release them separately and in order.
            int count = received.incrementAndGet();
            if (count == 1)
            {
               firstMessage.set(message);
               firstEndOfMessage.set(endOfMessage);
            }
            else
            {
               secondMessage.set(message);
               secondEndOfMessage.set(endOfMessage);
            }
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
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);

      adapter.request(1);
      // The array is kept in a variable so that the test can change it after delivery and look for
      // the change through the delivered buffer.
      byte[] payload = { 11, 12 };
      ((Session.Listener)adapter).onWebSocketBinary(ByteBuffer.wrap(payload),
         Callback.from(completed::incrementAndGet, failure::set));
      assertEquals("Jetty must retain its payload until Net4j releases the buffer", 0,
         completed.get());
      assertEquals(1, received.get());

      // The Net4j buffer is a direct view over the Jetty payload, not a copied storage.
      payload[0] = 99;
      assertEquals("The Net4j view must share the Jetty payload storage", 99,
         firstMessage.get().get(0));
      // A second credit is granted while the first buffer is still held. demandCount rises from 1
      // to 2 without any release.
      adapter.request(1);
      assertEquals("Further Jetty demand must not wait for the first Net4j buffer release", 2,
         controlled.demandCount);
      // A new array is used, so the first delivered view still wraps the old one and keeps the
      // earlier mutation.
      payload = new byte[] { 21, 22 };
      ((Session.Listener)adapter).onWebSocketBinary(ByteBuffer.wrap(payload),
         Callback.from(completed::incrementAndGet, failure::set));
      assertEquals("A second message must be delivered while Net4j retains the first buffer", 2,
         received.get());
      assertEquals(0, completed.get());
      assertNull(failure.get());
      assertEquals(21, secondMessage.get().get(0));

      // Releasing the first message completes exactly one Jetty callback (0 to 1), and releasing
      // the second brings it to 2. Completion is tracked per message.
      firstEndOfMessage.get().run();
      assertEquals(1, completed.get());
      secondEndOfMessage.get().run();
      assertEquals(2, completed.get());
      // abort ends the connection; none of the assertions above depend on it.
      adapter.abort();
   }

   /**
    * request(2) issues one demand. After the first message one credit is left, so the adapter
    * demands again (2). After the second message the credit is 0 and no further demand is made, so
    * the total stays at 2.
    */
   public void testCreditForSeveralMessagesRenewsJettyDemandAfterEachMessage()
   {
      ControlledSession controlled = new ControlledSession();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      adapter.start(new TestConnectionListener());
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);
      adapter.request(2);

      // The first message leaves one credit, so Jetty demand must be renewed for the second.
      AtomicInteger completed = new AtomicInteger();
      deliverBinary(adapter, controlled, validFrame(), completed);
      deliverBinary(adapter, controlled, validFrame(), completed);
      assertEquals(2, completed.get());
      assertEquals(2, controlled.demandCount);
      adapter.abort();
   }

   /**
    * Pings and Pongs are handled without Net4j credit. Each one consumes and re-arms Jetty demand,
    * a Ping is answered with a Pong, and only binary frames reach the listener.
    */
   public void testControlFramesReplenishJettyDemandWithoutConsumingNet4jCredit()
   {
      ControlledSession controlled = new ControlledSession();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      AtomicInteger received = new AtomicInteger();
      AtomicInteger completed = new AtomicInteger();
      adapter.start(new IMessageConnection.Listener()
      {
         @Override
         public void ready()
         {
         }

         @Override
         public void received(ByteBuffer message, Runnable endOfMessage)
         {
            received.incrementAndGet();
            endOfMessage.run();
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
      try
      {
         ((Session.Listener)adapter).onWebSocketOpen(controlled.session);
         // One credit gives demand 1, before any control frame.
         adapter.request(1);
         assertEquals(1, controlled.demandCount);

         ((Session.Listener)adapter).onWebSocketPong(ByteBuffer.allocate(0));
         ((Session.Listener)adapter).onWebSocketPong(ByteBuffer.allocate(0));
         ((Session.Listener)adapter).onWebSocketPing(ByteBuffer.allocate(0));
         // 1 from the credit plus one re-demand for each of the three control frames gives 4.
         assertEquals("Each control frame must consume and replenish Jetty's callback demand", 4,
            controlled.demandCount);
         assertEquals("The Ping must be answered with a Pong", 1, controlled.pongCount);
         assertEquals("Control frames must not be delivered as Net4j binary messages", 0,
            received.get());

         ((Session.Listener)adapter).onWebSocketBinary(ByteBuffer.wrap(new byte[] { 1 }),
            Callback.from(completed::incrementAndGet,
               failure -> fail(failure.toString())));
         assertEquals(1, received.get());
         // The binary frame uses up the single credit, and with 0 credit left no normal demand
         // follows, so the count stays 4.
         assertEquals("Binary delivery consumes the Net4j credit and leaves no further normal demand",
            4, controlled.demandCount);
         assertEquals(1, completed.get());

         // ControlledSession completes the close callback at once, so closeCount is 1 right away.
         // The adapter then adds one demand for close progress (5).
         adapter.closeGracefully();
         assertEquals(1, controlled.closeCount);
         assertEquals("Graceful close must retain one demand for close progress", 5,
            controlled.demandCount);
         ((Session.Listener)adapter).onWebSocketPong(ByteBuffer.allocate(0));
         assertEquals("A Pong during graceful close must rearm close-progress demand", 6,
            controlled.demandCount);
      }
      finally
      {
         adapter.abort();
      }
   }

   /**
    * One credit is outstanding when graceful close starts. Jetty demand counts callbacks, not
    * slots reserved for a particular frame type, so the binary frame covered by that credit must
    * be delivered rather than discarded, and demand must remain for the close response.
    */
   public void testGracefulCloseAdmitsPreviouslyDemandedBinaryCallback()
   {
      ControlledSession controlled = new ControlledSession();
      AtomicInteger received = new AtomicInteger();
      AtomicInteger completed = new AtomicInteger();
      AtomicReference<Throwable> callbackFailure = new AtomicReference<>();
      AtomicReference<Throwable> closed = new AtomicReference<>();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      adapter.start(new IMessageConnection.Listener()
      {
         @Override
         public void ready()
         {
         }

         @Override
         public void received(ByteBuffer message, Runnable endOfMessage)
         {
            received.incrementAndGet();
            endOfMessage.run();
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
      try
      {
         ((Session.Listener)adapter).onWebSocketOpen(controlled.session);
         adapter.request(1);
         // This demand is what lets Jetty deliver the binary frame after closeGracefully below.
         assertEquals("A Net4j receive credit must issue one Jetty demand", 1, controlled.demandCount);

         adapter.closeGracefully();
         assertEquals(1, controlled.closeCount);

         // Jetty counts occurrences, not a permit delivered to a particular listener callback. The
         // binary frame covered by Net4j's receive credit may legitimately arrive during close.
         ((Session.Listener)adapter).onWebSocketBinary(ByteBuffer.wrap(new byte[] { 1 }),
            Callback.from(completed::incrementAndGet, callbackFailure::set));
         assertEquals("The binary callback already covered by receive demand must be admitted", 1,
            received.get());
         assertEquals(1, completed.get());
         // 1 from the credit, plus 1 re-armed after the admitted frame so that the close response
         // can still arrive.
         assertEquals("An admitted binary callback must leave Jetty demand available for the close response", 2,
            controlled.demandCount);
         assertNull(callbackFailure.get());
         // closed stays null: no failure cause was passed to the listener.
         assertNull(closed.get());
      }
      finally
      {
         adapter.abort();
      }
   }

   /**
    * Without credit, a binary frame during graceful close is settled and dropped. The listener
    * never sees it, and the demand needed to receive the peer close is renewed.
    */
   public void testGracefulCloseDiscardsBinaryWithoutNet4jReceiveDemand()
   {
      ControlledSession controlled = new ControlledSession();
      AtomicReference<Throwable> closed = new AtomicReference<>();
      AtomicInteger completed = new AtomicInteger();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      // This listener records the close cause so that a failure path would show up as a non-null
      // value.
      adapter.start(new TestConnectionListener(closed, false));
      try
      {
         ((Session.Listener)adapter).onWebSocketOpen(controlled.session);
         adapter.closeGracefully();
         assertEquals("Graceful close requests Jetty demand to receive the peer close frame", 1,
            controlled.demandCount);

         // A binary frame without an outstanding Net4j request is invalid under no-overconsumption
         // flow control. It must not be exposed to the Net4j listener, but Jetty's callback must not
         // be left waiting either.
         deliverBinary(adapter, controlled, validFrame(), completed);
         // Settling at once matters because an unsettled Jetty callback would keep Jetty waiting.
         assertEquals("Discarded payload must settle Jetty's callback immediately", 1, completed.get());
         assertEquals("Discarding must renew close-related callback demand", 2, controlled.demandCount);
         assertNull(closed.get());

         deliverClose(adapter, controlled);
         // Even after the close frame, no failure cause has reached the listener.
         assertNull(closed.get());
      }
      finally
      {
         adapter.abort();
      }
   }

   /**
    * Exercises the adapter with a real Jetty server. The operator owns the HTTP server, so the
    * acceptor must not control its lifecycle.
    */
   public void testOperatorManagedServerExchangeAndConnectorLifecycle() throws Exception
   {
      // The container gets the test protocol factory, so the accepting side can serve the
      // IntRequest signal sent by the client.
      IManagedContainer container = ContainerUtil.createInitializedContainer();
      container.registerFactory(new TestSignalProtocol.Factory());

      // The acceptor's name is used again by WSUtil.getConnector below; that shared name is how
      // the client reaches this acceptor.
      IWSAcceptor acceptor = WSUtil.getAcceptor(container, "jetty-adapter-test");
      LifecycleUtil.activate(acceptor);

      CountDownLatch connectorAdded = new CountDownLatch(1);
      CountDownLatch connectorRemoved = new CountDownLatch(1);
      AtomicReference<IConnector> acceptedConnector = new AtomicReference<>();
      // These latches let the test wait for asynchronous connector registration on the acceptor
      // side, and later for its removal.
      acceptor.addListener(new ContainerEventAdapter<IConnector>()
      {
         @Override
         protected void onAdded(IContainer<IConnector> source, IConnector element)
         {
            acceptedConnector.set(element);
            connectorAdded.countDown();
         }

         @Override
         protected void onRemoved(IContainer<IConnector> source, IConnector element)
         {
            connectorRemoved.countDown();
         }
      });

      Server server = new Server();
      ServerConnector httpConnector = new ServerConnector(server);
      httpConnector.setHost("127.0.0.1");
      // Port 0 asks the OS for a free port. The real port is read with getLocalPort only after
      // server.start().
      httpConnector.setPort(0);
      server.addConnector(httpConnector);
      ContextHandler context = new ContextHandler("/");
      context.setHandler(JettyWSUtil.createUpgradeHandler(server, context, "/net4j/*", acceptor));
      server.setHandler(context);

      IWSConnector connector = null;
      TestSignalProtocol protocol = null;
      try
      {
         server.start();

         URI uri = new URI("ws://127.0.0.1:" + httpConnector.getLocalPort() + "/net4j");
         connector = WSUtil.getConnector(container, uri, "jetty-adapter-test");
         LifecycleUtil.activate(connector);

         protocol = new TestSignalProtocol(connector);
         // The request sends the int, and the assertion expects the same value back after the
         // Net4j round trip.
         int value = 23063;
         assertEquals(value, (int)new IntRequest(protocol, value).send());
         assertTrue("Accepted connector was not registered",
            connectorAdded.await(5, TimeUnit.SECONDS));
         // Exactly the connector reported by onAdded must be first in the acceptor's list.
         assertSame(acceptedConnector.get(), acceptor.getAcceptedConnectors()[0]);

         // Clearing each local after its shutdown keeps the finally block from closing it a second
         // time.
         protocol.close();
         protocol = null;
         LifecycleUtil.deactivate(connector);
         connector = null;
         assertTrue("Accepted connector was not removed",
            connectorRemoved.await(5, TimeUnit.SECONDS));
      }
      finally
      {
         // Cleanup runs in order: protocol, connector, server, then acceptor and container. Nested
         // try/finally makes sure a failure in an earlier step still runs the later ones.
         if (protocol != null)
         {
            protocol.close();
         }

         try
         {
            if (connector != null)
            {
               LifecycleUtil.deactivate(connector);
            }
         }
         finally
         {
            try
            {
               // This is Jetty's own lifecycle, not the acceptor's.
               server.stop();
            }
            finally
            {
               LifecycleUtil.deactivate(acceptor);
               LifecycleUtil.deactivate(container);
            }
         }
      }
   }

   public void testRejectsInsecureWSSUpgradeBeforeAcceptorAccept() throws Exception
   {
      IManagedContainer container = ContainerUtil.createInitializedContainer();
      IWSAcceptor acceptor = WSSUtil.getAcceptor(container, "jetty-adapter-wss-negative");
      LifecycleUtil.activate(acceptor);
      Server server = createServer();
      ContextHandler context = new ContextHandler("/");
      context.setHandler(JettyWSUtil.createUpgradeHandler(server, context, "/net4j/*", acceptor));
      server.setHandler(context);

      try
      {
         server.start();

         // The path ends with "/@" followed by the acceptor name, and the same name goes in the
         // Net4jAcceptor header.
         URI uri = new URI("ws://127.0.0.1:"
            + ((ServerConnector)server.getConnectors()[0]).getLocalPort()
            + "/net4j/@jetty-adapter-wss-negative");
         HttpClient.newHttpClient().newWebSocketBuilder().header("Net4jAcceptor", acceptor.getName())
            .buildAsync(uri, new WebSocket.Listener()
            {
            }).get(5, TimeUnit.SECONDS);
         // fail throws an assertion error, not an ExecutionException, so the catch below does not
         // swallow it.
         fail("An insecure WebSocket upgrade reached a WSS acceptor");
      }
      catch (ExecutionException expected)
      {
         assertEquals("No accepted connector may be created for an insecure WSS upgrade", 0,
            acceptor.getAcceptedConnectors().length);
      }
      finally
      {
         try
         {
            server.stop();
         }
         finally
         {
            LifecycleUtil.deactivate(acceptor);
            LifecycleUtil.deactivate(container);
         }
      }
   }

   /**
    * A second acceptor is registered in the same container but not bound to this endpoint. An
    * upgrade that names it in both path and header must be rejected, and neither acceptor may gain
    * a connector.
    */
   public void testRejectsPathHeaderMismatchBeforeAcceptorAccept() throws Exception
   {
      IManagedContainer container = ContainerUtil.createInitializedContainer();
      IWSAcceptor acceptor = WSUtil.getAcceptor(container, "jetty-adapter-path-negative");
      IWSAcceptor otherAcceptor = WSUtil.getAcceptor(container, "jetty-adapter-other-context");
      LifecycleUtil.activate(acceptor);
      LifecycleUtil.activate(otherAcceptor);
      Server server = createServer();
      ContextHandler context = new ContextHandler("/");
      context.setHandler(JettyWSUtil.createUpgradeHandler(server, context, "/net4j/*", acceptor));
      server.setHandler(context);

      try
      {
         server.start();

         URI uri = new URI("ws://127.0.0.1:"
            + ((ServerConnector)server.getConnectors()[0]).getLocalPort()
            + "/net4j/@jetty-adapter-other-context");
         try
         {
            HttpClient.newHttpClient().newWebSocketBuilder()
               .header("Net4jAcceptor", otherAcceptor.getName()).buildAsync(uri, new WebSocket.Listener()
               {
               }).get(5, TimeUnit.SECONDS);
            // Reaching this line means the handshake succeeded through an endpoint bound to a
            // different acceptor.
            fail("A different context's globally registered acceptor was routed through this endpoint");
         }
         catch (ExecutionException expected)
         {
            assertEquals("The endpoint's acceptor must remain untouched", 0,
               acceptor.getAcceptedConnectors().length);
            assertEquals("A globally registered acceptor from another context must remain untouched",
               0, otherAcceptor.getAcceptedConnectors().length);
         }
      }
      finally
      {
         try
         {
            server.stop();
         }
         finally
         {
            try
            {
               LifecycleUtil.deactivate(otherAcceptor);
            }
            finally
            {
               LifecycleUtil.deactivate(acceptor);
               LifecycleUtil.deactivate(container);
            }
         }
      }
   }

   /**
    * When the Net4jAcceptor header is missing, the handshake is answered with HTTP 404 and the
    * acceptor stays untouched.
    */
   public void testUpgradeWithoutAcceptorHeaderGetsNotFound() throws Exception
   {
      IManagedContainer container = ContainerUtil.createInitializedContainer();
      IWSAcceptor acceptor = WSUtil.getAcceptor(container, "jetty-adapter-no-header");
      LifecycleUtil.activate(acceptor);
      Server server = createServer();
      ContextHandler context = new ContextHandler("/");
      context.setHandler(JettyWSUtil.createUpgradeHandler(server, context, "/net4j/*", acceptor));
      server.setHandler(context);

      try
      {
         server.start();

         URI uri = new URI("ws://127.0.0.1:"
            + ((ServerConnector)server.getConnectors()[0]).getLocalPort()
            + "/net4j/@jetty-adapter-no-header");
         HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener()
         {
         }).get(5, TimeUnit.SECONDS);
         fail("An upgrade without the Net4jAcceptor header reached the acceptor");
      }
      catch (ExecutionException expected)
      {
         // The JDK client reports a refused upgrade as a WebSocketHandshakeException, which
         // carries the HTTP response.
         assertEquals(404, ((WebSocketHandshakeException)expected.getCause()).getResponse().statusCode());
         assertEquals(0, acceptor.getAcceptedConnectors().length);
      }
      finally
      {
         try
         {
            server.stop();
         }
         finally
         {
            LifecycleUtil.deactivate(acceptor);
            LifecycleUtil.deactivate(container);
         }
      }
   }

   /**
    * A send is held inside the session's isOpen check while graceful close begins. The close must
    * wait for that send's callback, and new sends must be refused meanwhile.
    */
   public void testGracefulCloseWaitsForAcceptedSendAndRejectsNewSends() throws Exception
   {
      ControlledSession controlled = new ControlledSession();
      // With this flag, isOpen signals openCheckEntered and then blocks until releaseOpenCheck is
      // counted down.
      controlled.blockOpenCheck = true;
      IWSAcceptor acceptor = fakeAcceptor();
      IMessageConnection adapter = createAdapter(acceptor);
      adapter.start(new TestConnectionListener());
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);

      AtomicInteger completed = new AtomicInteger();
      IBuffer acceptedBuffer = createBuffer();
      AtomicReference<Boolean> acceptedSend = new AtomicReference<>();
      CountDownLatch sendReturned = new CountDownLatch(1);
      Thread send = new Thread(
         () ->
         {
            acceptedSend.set(
               adapter.send(acceptedBuffer, new RecordingSendCallback(acceptedBuffer, completed)));
            sendReturned.countDown();
         });
      send.start();
      assertTrue("The send did not reach the controlled session check",
         controlled.openCheckEntered.await(5, TimeUnit.SECONDS));

      // Called from the test thread while the send thread is still parked inside isOpen.
      adapter.closeGracefully();
      assertEquals("Graceful close must wait for the accepted send", 0, controlled.closeCount);

      IBuffer rejectedBuffer = createBuffer();
      assertFalse("No send may be accepted after graceful close begins",
         adapter.send(rejectedBuffer, new RecordingSendCallback(rejectedBuffer, completed)));
      // The refused send's buffer is released here by the test. The later check that completed
      // equals 1 also shows the refused callback never ran.
      rejectedBuffer.release();

      controlled.releaseOpenCheck.countDown();
      assertTrue("The controlled send did not return", sendReturned.await(5, TimeUnit.SECONDS));
      send.join(5000);
      assertEquals(Boolean.TRUE, acceptedSend.get());
      // The held send reaches sendBinary only once, after the open check is released.
      assertEquals(1, controlled.sendCount);

      controlled.sendCallback.succeed();
      // A second terminal signal from Jetty for the same send must be ignored, so completed stays
      // 1.
      controlled.sendCallback.fail(new IOException("duplicate completion"));
      assertEquals("The accepted send must receive one terminal callback", 1, completed.get());
      // The close stays deferred until the accepted send's callback finishes, and only then
      // reaches the session.
      assertEquals("Close starts only after the send callback completes", 1, controlled.closeCount);
   }

   /**
    * Counts either terminal outcome in a counter that several sends can share, and releases the
    * buffer the send owned.
    */
   private static final class RecordingSendCallback implements IMessageConnection.SendCallback
   {
      private final IBuffer buffer;

      private final AtomicInteger completed;

      private RecordingSendCallback(IBuffer buffer, AtomicInteger completed)
      {
         this.buffer = buffer;
         this.completed = completed;
      }

      @Override
      public void completed()
      {
         completed.incrementAndGet();
         buffer.release();
      }

      @Override
      public void failed(Throwable cause)
      {
         completed.incrementAndGet();
         buffer.release();
      }
   }

   /**
    * An accepted send is still waiting for Jetty's callback when the connection is aborted. abort
    * must fail it once with an IOException and release its buffer, and a late Jetty success must
    * change nothing.
    */
   public void testAbortFailsWithheldSendAndIgnoresLateJettyCallback()
   {
      ControlledSession controlled = new ControlledSession();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      adapter.start(new TestConnectionListener());
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);

      IBuffer buffer = createBuffer();
      TrackingSendCallback sendCallback = new TrackingSendCallback(buffer, new AtomicBoolean());
      assertTrue(adapter.send(buffer, sendCallback));
      assertEquals(0, sendCallback.terminalCalls.get());
      // The buffer is still PUTTING, so the adapter has neither released it nor handed it back
      // before completion.
      assertEquals(BufferState.PUTTING, buffer.getState());

      adapter.abort();

      assertEquals(1, sendCallback.terminalCalls.get());
      assertEquals(0, sendCallback.completedCalls.get());
      assertEquals(1, sendCallback.failedCalls.get());
      assertTrue(sendCallback.failure.get() instanceof IOException);
      assertTrue(isBufferReleased(buffer));

      // A Jetty callback arriving after abort must not add a second terminal call.
      controlled.sendCallback.succeed();
      assertEquals(1, sendCallback.terminalCalls.get());
      assertEquals(1, sendCallback.failedCalls.get());
   }

   /**
    * When session.disconnect throws during abort, the held send still fails with an IOException,
    * and the disconnect exception is attached as its only suppressed exception.
    */
   public void testAbortWithDisconnectFailureStillFailsWithheldSend()
   {
      RuntimeException disconnectFailure = new RuntimeException("disconnect failed");
      ControlledSession controlled = new ControlledSession();
      controlled.disconnectFailure = disconnectFailure;
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      adapter.start(new TestConnectionListener());
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);

      IBuffer buffer = createBuffer();
      TrackingSendCallback sendCallback = new TrackingSendCallback(buffer, new AtomicBoolean());
      assertTrue(adapter.send(buffer, sendCallback));

      adapter.abort();

      assertEquals(1, sendCallback.terminalCalls.get());
      assertEquals(1, sendCallback.failedCalls.get());
      assertTrue(sendCallback.failure.get() instanceof IOException);
      assertEquals(1, sendCallback.failure.get().getSuppressed().length);
      assertSame(disconnectFailure, sendCallback.failure.get().getSuppressed()[0]);
      assertTrue(isBufferReleased(buffer));
   }

   /**
    * abort arrives while the send is still reading the source buffer. The send callback must not
    * run until that read finishes, and the adapter must not touch the buffer after the callback
    * starts.
    */
   public void testAbortDuringBufferCopyDefersCallbackUntilCopyCompletes() throws Exception
   {
      ControlledSession controlled = new ControlledSession();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      adapter.start(new TestConnectionListener());
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);

      IBuffer buffer = createBuffer();
      AtomicBoolean callbackStarted = new AtomicBoolean();
      BlockingBuffer blockingBuffer = new BlockingBuffer(buffer, callbackStarted);
      // BlockingBuffer and TrackingSendCallback share this flag. The callback sets it first, so
      // any later method call on the proxied buffer is flagged.
      TrackingSendCallback sendCallback = new TrackingSendCallback(buffer, callbackStarted);
      AtomicReference<Boolean> accepted = new AtomicReference<>();
      AtomicReference<Throwable> sendFailure = new AtomicReference<>();
      CountDownLatch sendReturned = new CountDownLatch(1);
      Thread send = new Thread(
         () ->
         {
            try
            {
               accepted.set(adapter.send(blockingBuffer.buffer, sendCallback));
            }
            catch (Throwable ex)
            {
               sendFailure.set(ex);
            }
            finally
            {
               sendReturned.countDown();
            }
         });
      send.start();
      assertTrue("The send did not enter its controlled buffer copy",
         blockingBuffer.copyEntered.await(5, TimeUnit.SECONDS));

      adapter.abort();
      // Zero terminal calls right after abort show that failing the send is deferred while the
      // copy is in progress.
      assertEquals("Termination must defer the callback while the adapter reads the buffer", 0,
         sendCallback.terminalCalls.get());
      assertEquals(BufferState.PUTTING, buffer.getState());

      // Lets the blocked getByteBuffer call continue, so the send thread can finish its copy.
      blockingBuffer.releaseCopy.countDown();
      assertTrue("The admitted send thread did not complete", sendReturned.await(5, TimeUnit.SECONDS));
      send.join(5000);

      assertNull(sendFailure.get());
      assertEquals(Boolean.TRUE, accepted.get());
      assertEquals(1, sendCallback.terminalCalls.get());
      assertEquals(1, sendCallback.failedCalls.get());
      assertTrue(sendCallback.bufferReleased.get());
      // accessAfterCallback would be set by any proxy call made after the callback set
      // callbackStarted.
      assertFalse("The adapter accessed the original buffer after its callback",
         blockingBuffer.accessAfterCallback.get());
   }

   /**
    * If isOpen throws during send, the send still counts as accepted (true), but fails at once
    * with that same exception. The listener is closed with it, and the buffer is released.
    */
   public void testAcceptedSendCompletesWhenSessionOpenCheckThrows()
   {
      RuntimeException openFailure = new RuntimeException("session isOpen failed");
      ControlledSession controlled = new ControlledSession();
      controlled.openFailure = openFailure;
      AtomicReference<Throwable> closed = new AtomicReference<>();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      adapter.start(new TestConnectionListener(closed, false));
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);

      IBuffer buffer = createBuffer();
      TrackingSendCallback sendCallback = new TrackingSendCallback(buffer, new AtomicBoolean());
      assertTrue(adapter.send(buffer, sendCallback));

      assertEquals(1, sendCallback.terminalCalls.get());
      assertEquals(1, sendCallback.failedCalls.get());
      assertSame(openFailure, sendCallback.failure.get());
      assertSame(openFailure, closed.get());
      assertTrue(sendCallback.bufferReleased.get());
   }

   /**
    * The Net4j send callback is held inside completed on the thread running Jetty's success.
    * closeGracefully during that window must not close the session until the callback returns.
    */
   public void testGracefulCloseWaitsForConcurrentSendCallback() throws Exception
   {
      ControlledSession controlled = new ControlledSession();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      adapter.start(new TestConnectionListener());
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);

      IBuffer buffer = createBuffer();
      BlockingSendCallback sendCallback = new BlockingSendCallback(buffer);
      assertTrue(adapter.send(buffer, sendCallback));

      CountDownLatch jettyCallbackReturned = new CountDownLatch(1);
      Thread completion = new Thread(
         () ->
         {
            try
            {
               // This thread stands for Jetty completing the send; it blocks inside
               // BlockingSendCallback.completed until released.
               controlled.sendCallback.succeed();
            }
            finally
            {
               jettyCallbackReturned.countDown();
            }
         });
      completion.start();
      assertTrue("The send callback did not enter its controlled completion",
         sendCallback.callbackEntered.await(5, TimeUnit.SECONDS));

      adapter.closeGracefully();
      assertEquals("Graceful close must wait until the Net4j send callback returns", 0,
         controlled.closeCount);

      sendCallback.releaseCallback.countDown();
      assertTrue("The Jetty callback thread did not complete",
         jettyCallbackReturned.await(5, TimeUnit.SECONDS));
      // After the callback returns the deferred close goes through, and the test checks the final
      // counts below.
      completion.join(5000);

      assertEquals(1, sendCallback.terminalCalls.get());
      assertEquals(1, controlled.closeCount);
      assertTrue(isBufferReleased(buffer));
   }

   /**
    * A disconnect failure during abort must not hide the close notification. The listener gets an
    * IOException with that failure as its only suppressed exception.
    */
   public void testTerminationNotifiesListenerWhenJettyCleanupThrows()
   {
      RuntimeException disconnectFailure = new RuntimeException("disconnect failure");
      ControlledSession controlled = new ControlledSession();
      controlled.disconnectFailure = disconnectFailure;
      AtomicReference<Throwable> closed = new AtomicReference<>();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      adapter.start(new TestConnectionListener(closed, false));
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);

      adapter.abort();

      assertTrue("The original termination cause remains primary", closed.get() instanceof IOException);
      assertEquals(1, closed.get().getSuppressed().length);
      assertSame(disconnectFailure, closed.get().getSuppressed()[0]);
   }

   /**
    * Like the disconnect case, but the session's isOpen throws during abort, and that exception is
    * the one suppressed.
    */
   public void testTerminationNotifiesListenerWhenJettyOpenCheckThrows()
   {
      RuntimeException openFailure = new RuntimeException("session state failure");
      ControlledSession controlled = new ControlledSession();
      controlled.openFailure = openFailure;
      AtomicReference<Throwable> closed = new AtomicReference<>();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      adapter.start(new TestConnectionListener(closed, false));
      ((Session.Listener)adapter).onWebSocketOpen(controlled.session);

      adapter.abort();

      assertTrue(closed.get() instanceof IOException);
      assertEquals(1, closed.get().getSuppressed().length);
      assertSame(openFailure, closed.get().getSuppressed()[0]);
   }

   /**
    * The listener throws from closed. onWebSocketClose must still complete Jetty's close callback
    * (settled is 1), and then let the listener's exception propagate.
    */
   public void testJettyCloseCallbackCompletesWhenNet4jNotificationThrows()
   {
      AtomicInteger settled = new AtomicInteger();
      IMessageConnection adapter = createAdapter(fakeAcceptor());
      adapter.start(new TestConnectionListener(new AtomicReference<>(), true));

      try
      {
         ((Session.Listener)adapter).onWebSocketClose(1000, "", Callback.from(() -> settled.incrementAndGet(),
            failure ->
            {
            }));
         fail("The listener failure should remain visible to Jetty");
      }
      catch (RuntimeException expected)
      {
         assertEquals(1, settled.get());
      }
   }

   /**
    * Releases every received message at once, stores the close cause in a reference the caller may
    * supply, and can throw from closed to test how failures there are handled.
    */
   private static final class TestConnectionListener implements IMessageConnection.Listener
   {
      private final AtomicReference<Throwable> closed;

      private final boolean throwOnClose;

      /**
       * Uses a throwaway reference for tests that do not check the close cause.
       */
      private TestConnectionListener()
      {
         this(new AtomicReference<>(), false);
      }

      private TestConnectionListener(AtomicReference<Throwable> closed, boolean throwOnClose)
      {
         this.closed = closed;
         this.throwOnClose = throwOnClose;
      }

      @Override
      public void ready()
      {
      }

      @Override
      public void received(ByteBuffer message, Runnable endOfMessage)
      {
         endOfMessage.run();
      }

      @Override
      public void writable()
      {
      }

      @Override
      public void closed(Throwable cause)
      {
         // The cause is stored before any throw, so a test can check it even when closed fails.
         this.closed.set(cause);
         if (throwOnClose)
         {
            throw new IllegalStateException("listener failure");
         }
      }
   }

   /**
    * Records each terminal call, which kind it was, and the failure cause, and releases the
    * buffer. Tests use it to prove exactly one terminal outcome.
    */
   private static final class TrackingSendCallback implements IMessageConnection.SendCallback
   {
      private final IBuffer buffer;

      /**
       * Shared with BlockingBuffer so that buffer access after the callback starts can be
       * detected.
       */
      private final AtomicBoolean callbackStarted;

      private final AtomicInteger terminalCalls = new AtomicInteger();

      private final AtomicInteger completedCalls = new AtomicInteger();

      private final AtomicInteger failedCalls = new AtomicInteger();

      private final AtomicReference<Throwable> failure = new AtomicReference<>();

      private final AtomicBoolean bufferReleased = new AtomicBoolean();

      private TrackingSendCallback(IBuffer buffer, AtomicBoolean callbackStarted)
      {
         this.buffer = buffer;
         this.callbackStarted = callbackStarted;
      }

      @Override
      public void completed()
      {
         // Set before the release, so a later buffer access by the adapter is caught, while the
         // callback's own release is not.
         callbackStarted.set(true);
         terminalCalls.incrementAndGet();
         completedCalls.incrementAndGet();
         releaseBuffer();
      }

      @Override
      public void failed(Throwable cause)
      {
         callbackStarted.set(true);
         terminalCalls.incrementAndGet();
         failedCalls.incrementAndGet();
         failure.set(cause);
         releaseBuffer();
      }

      /**
       * bufferReleased is set just before release(), so it shows the callback ran even if release
       * throws.
       */
      private void releaseBuffer()
      {
         bufferReleased.set(true);
         buffer.release();
      }
   }

   /**
    * Send callback whose completed blocks until the test releases it, so a callback can be held
    * open while close is attempted.
    */
   private static final class BlockingSendCallback implements IMessageConnection.SendCallback
   {
      private final IBuffer buffer;

      private final CountDownLatch callbackEntered = new CountDownLatch(1);

      private final CountDownLatch releaseCallback = new CountDownLatch(1);

      private final AtomicInteger terminalCalls = new AtomicInteger();

      private BlockingSendCallback(IBuffer buffer)
      {
         this.buffer = buffer;
      }

      @Override
      public void completed()
      {
         // Signals the test first, so the test knows the adapter is inside the callback before it
         // calls closeGracefully.
         callbackEntered.countDown();
         try
         {
            releaseCallback.await();
         }
         catch (InterruptedException ex)
         {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(ex);
         }
         finally
         {
            // Counting and releasing in finally happens even if the wait is interrupted.
            terminalCalls.incrementAndGet();
            buffer.release();
         }
      }

      @Override
      public void failed(Throwable cause)
      {
         // Failure does not block; only the success path is controlled.
         terminalCalls.incrementAndGet();
         buffer.release();
      }
   }

   /**
    * Dynamic proxy over an IBuffer that forwards every call to the real buffer. It pauses
    * getByteBuffer until released and flags any call made after the shared callback flag is set.
    */
   private static final class BlockingBuffer implements InvocationHandler
   {
      private final IBuffer delegate;

      private final AtomicBoolean callbackStarted;

      /**
       * The proxy handed to the adapter; the test keeps the delegate to check its state.
       */
      private final IBuffer buffer;

      private final CountDownLatch copyEntered = new CountDownLatch(1);

      private final CountDownLatch releaseCopy = new CountDownLatch(1);

      private final AtomicBoolean accessAfterCallback = new AtomicBoolean();

      private BlockingBuffer(IBuffer delegate, AtomicBoolean callbackStarted)
      {
         this.delegate = delegate;
         this.callbackStarted = callbackStarted;
         buffer = (IBuffer)Proxy.newProxyInstance(IBuffer.class.getClassLoader(),
            new Class<?>[] { IBuffer.class }, this);
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
         // Checked before forwarding, so every method call counts, including a release made after
         // the callback.
         if (callbackStarted.get())
         {
            accessAfterCallback.set(true);
         }

         // Only getByteBuffer is paused; the test treats that call as the adapter's copy from the
         // buffer.
         if (method.getName().equals("getByteBuffer"))
         {
            copyEntered.countDown();
            try
            {
               releaseCopy.await();
            }
            catch (InterruptedException ex)
            {
               Thread.currentThread().interrupt();
               throw new IllegalStateException(ex);
            }
         }

         try
         {
            // Method.invoke wraps exceptions thrown by the delegate, so the cause is rethrown to
            // keep the proxy's behavior the same as the real buffer's.
            return method.invoke(delegate, args);
         }
         catch (InvocationTargetException ex)
         {
            throw ex.getCause();
         }
      }
   }

   /**
    * Fake Jetty session that records demand, sends and closes and can inject failures.
    */
   private static final class ControlledSession implements InvocationHandler
   {
      /**
       * Proxy given to the adapter; every call on it goes through invoke below.
       */
      private final Session session;

      /**
       * Only the callback of the latest sendBinary is kept. It is never completed by the session,
       * so tests complete or fail it by hand.
       */
      private Callback sendCallback;

      /**
       * When set, disconnect throws this exception.
       */
      private RuntimeException disconnectFailure;

      /**
       * When set, isOpen throws this exception before any blocking.
       */
      private RuntimeException openFailure;

      private boolean blockOpenCheck;

      private final CountDownLatch openCheckEntered = new CountDownLatch(1);

      private final CountDownLatch releaseOpenCheck = new CountDownLatch(1);

      private int sendCount;

      private int closeCount;

      /**
       * demandCount counts every demand call ever made. outstandingDemand counts demands not yet
       * spent and is decremented only through consumeDemand.
       */
      private int demandCount;

      private int pongCount;

      private int outstandingDemand;

      /**
       * Returns false when no demand is outstanding; otherwise it spends one. Example: after one
       * demand call, the first call returns true and a second returns false.
       */
      private boolean consumeDemand()
      {
         if (outstandingDemand == 0)
         {
            return false;
         }

         --outstandingDemand;
         return true;
      }

      private ControlledSession()
      {
         session = (Session)Proxy.newProxyInstance(Session.class.getClassLoader(),
            new Class<?>[] { Session.class }, this);
      }

      @Override
      public Object invoke(Object instance, Method method, Object[] args)
      {
         switch (method.getName())
         {
            // openFailure takes precedence, so a blocked open check is never reached when a
            // failure is injected.
            case "isOpen":
            {
               if (openFailure != null)
               {
                  throw openFailure;
               }

               if (blockOpenCheck)
               {
                  openCheckEntered.countDown();
                  try
                  {
                     releaseOpenCheck.await();
                  }
                  catch (InterruptedException ex)
                  {
                     Thread.currentThread().interrupt();
                     throw new IllegalStateException(ex);
                  }
               }

               // The session always reports itself open unless a failure is injected.
               return true;
            }
            case "disconnect":
            {
               if (disconnectFailure != null)
               {
                  throw disconnectFailure;
               }

               return null;
            }
            // args[1] is the Jetty callback for the binary send. It is stored but not completed,
            // so the adapter's send stays pending.
            case "sendBinary":
            {
               ++sendCount;
               sendCallback = (Callback)args[1];
               return null;
            }
            // args[2] is the close callback, and it succeeds at once, so a close requested by the
            // adapter completes within the same call.
            case "close":
            {
               ++closeCount;
               ((Callback)args[2]).succeed();
               return null;
            }
            case "demand":
            {
               ++demandCount;
               ++outstandingDemand;
               return null;
            }
            case "sendPong":
            {
               ++pongCount;
               return null;
            }
            case "toString":
            {
               return null;
            }
         }

         // Methods that return primitives fall back to false or 0. A proxy that returns null for a
         // primitive return type makes the call throw NullPointerException.
         if (method.getReturnType() == boolean.class)
         {
            return false;
         }

         if (method.getReturnType() == int.class)
         {
            return 0;
         }

         return null;
      }
   }

   private static Server createServer()
   {
      Server server = new Server();
      ServerConnector connector = new ServerConnector(server);
      connector.setHost("127.0.0.1");
      connector.setPort(0);
      server.addConnector(connector);
      return server;
   }

   private static IBuffer createBuffer()
   {
      // A 128-capacity buffer from a new factory, put into PUTTING state with the short argument 1
      // and holding a single payload byte.
      IBuffer buffer = Net4jUtil.createBufferFactory((short)128).provideBuffer();
      buffer.startPutting((short)1).put((byte)'D');
      return buffer;
   }

   /**
    * Turns one prepared buffer into standalone wire bytes. The bytes are copied into a new array
    * before the buffer is released, so the returned frame does not depend on the released buffer.
    */
   private static ByteBuffer validFrame()
   {
      IBuffer buffer = createBuffer();
      // duplicate() reads the bytes through a separate position, so copying does not move the
      // prepared buffer's own position.
      ByteBuffer source = Net4jUtil.prepareForSending(buffer).duplicate();
      byte[] data = new byte[source.remaining()];
      source.get(data);
      buffer.release();
      return ByteBuffer.wrap(data);
   }

   private static boolean isBufferReleased(IBuffer buffer)
   {
      // A buffer counts as released in either terminal state, RELEASED or DISPOSED.
      return buffer.getState() == BufferState.RELEASED || buffer.getState() == BufferState.DISPOSED;
   }

   /**
    * Models Jetty's rule that a frame callback needs outstanding demand. One demand is spent
    * before delivery, and a callback failure becomes an AssertionError.
    */
   private static void deliverBinary(IMessageConnection adapter, ControlledSession controlled,
      ByteBuffer message, AtomicInteger completed)
   {
      if (!controlled.consumeDemand())
      {
         throw new AssertionError("Test delivered a Jetty callback without callback demand");
      }

      Callback callback = Callback.from(completed::incrementAndGet, failure ->
      {
         throw new AssertionError(failure);
      });
      ((Session.Listener)adapter).onWebSocketBinary(message, callback);
   }

   /**
    * Spends one outstanding demand and then delivers a normal close (WebSocket status 1000).
    * Failing the close callback raises an AssertionError.
    */
   private static void deliverClose(IMessageConnection adapter, ControlledSession controlled)
   {
      if (!controlled.consumeDemand())
      {
         throw new AssertionError("Test delivered a Jetty close callback without callback demand");
      }

      ((Session.Listener)adapter).onWebSocketClose(1000, "", Callback.from(() -> {}, failure ->
      {
         throw new AssertionError(failure);
      }));
   }

   /**
    * Looks up the adapter class by name and calls its public constructor that takes an
    * IWSAcceptor. Any reflective failure is turned into an AssertionError.
    */
   private static IMessageConnection createAdapter(IWSAcceptor acceptor)
   {
      try
      {
         Class<?> type = Class
            .forName("org.eclipse.net4j.ws.jetty.internal.server.JettyWebSocketMessageConnection");
         Constructor<?> constructor = type.getConstructor(IWSAcceptor.class);
         return (IMessageConnection)constructor.newInstance(acceptor);
      }
      catch (ReflectiveOperationException ex)
      {
         throw new AssertionError(ex);
      }
   }

   /**
    * Proxy acceptor that answers only getName, getType and toString with fixed strings and returns
    * null for every other method.
    */
   private static IWSAcceptor fakeAcceptor()
   {
      return (IWSAcceptor)Proxy.newProxyInstance(IWSAcceptor.class.getClassLoader(),
         new Class<?>[] { IWSAcceptor.class }, (proxy, method, args) ->
         {
            if (method.getName().equals("getName"))
            {
               return "fake";
            }

            if (method.getName().equals("getType"))
            {
               return "ws";
            }

            if (method.getName().equals("toString"))
            {
               return "fake acceptor";
            }

            return null;
         });
   }
}

/*
 * Tests the JDK WebSocket message-connection provider against small in-process servers on
 * loopback. Origin answers a WebSocket upgrade, and Proxy accepts a tunnel request and relays
 * bytes to that origin. Each test builds an HttpClient with a recording ProxySelector, an
 * Authenticator or an SSLContext, gets a factory from JDKWSUtil, and drives one connection through
 * connect, which waits for the listener's ready callback and then aborts. Assertions read what the
 * selector, proxy and origin recorded from their worker threads, so those records are kept in
 * volatile, atomic or synchronized fields. The two nested classes cover proxy authentication, and
 * one of them needs a JVM started with a specific system property.
 */
package org.eclipse.net4j.tests;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.tests.AbstractOMTest;
import org.eclipse.net4j.ws.jdk.JDKWSOptions;
import org.eclipse.net4j.ws.jdk.JDKWSUtil;
import org.eclipse.spi.net4j.MessageConnectionFactory;
import org.eclipse.spi.net4j.MessageConnector;

public class JDKProviderConfigurationTest extends AbstractOMTest
{
  /**
   * Checks the built-in defaults, then checks that two factories built from different option
   * objects each hand their own instance to the connections they create.
   */
  public void testJDKWSOptionsDefaultsAndFactoryIsolation() throws Exception
  {
    JDKWSOptions defaults = JDKWSOptions.defaults();
    assertEquals(Duration.ofSeconds(10), defaults.getWebSocketConnectTimeout());
    assertEquals(Duration.ofSeconds(20), defaults.getHeartbeatInterval());
    // Integer.MAX_VALUE is 2147483647, and shifting it right by 16 gives 32767, the same upper
    // bound that testJDKWSOptionsRejectInvalidAndOutOfRangeValues accepts.
    assertEquals(Integer.MAX_VALUE >> 16, defaults.getMaxMessageSize());

    JDKWSOptions firstOptions = JDKWSOptions.builder().heartbeatInterval(Duration.ofMillis(200)).maxMessageSize(1024).build();
    JDKWSOptions secondOptions = JDKWSOptions.builder().heartbeatInterval(Duration.ofMillis(500)).maxMessageSize(2048).build();
    IFactory firstFactory = JDKWSUtil.createMessageConnectionFactory("jdk-options-first", HttpClient.newHttpClient(),
        firstOptions);
    IFactory secondFactory = JDKWSUtil.createMessageConnectionFactory("jdk-options-second", HttpClient.newHttpClient(),
        secondOptions);

    // Creating a connection does not start it, so no server is needed at this address.
    Object firstConnection = firstFactory.create("ws://localhost/net4j");
    Object secondConnection = secondFactory.create("ws://localhost/net4j");
    // Reads the connection's private options field by reflection, so the test depends on the
    // created class declaring a field with exactly this name.
    Field optionsField = firstConnection.getClass().getDeclaredField("options");
    optionsField.setAccessible(true);
    // assertSame, not assertEquals: the factory must pass on the same options object, not an equal
    // copy, and must not share options across factories.
    assertSame(firstOptions, optionsField.get(firstConnection));
    assertSame(secondOptions, optionsField.get(secondConnection));
  }

  public void testJDKWSOptionsRejectInvalidAndOutOfRangeValues()
  {
    assertInvalidOptions(JDKWSOptions.builder().webSocketConnectTimeout(Duration.ZERO));
    // A one-nanosecond timeout must be rejected just like zero, so being positive is not enough to
    // pass validation.
    assertInvalidOptions(JDKWSOptions.builder().webSocketConnectTimeout(Duration.ofNanos(1)));
    assertInvalidOptions(JDKWSOptions.builder().heartbeatInterval(Duration.ofMillis(-1)));
    assertInvalidOptions(JDKWSOptions.builder().heartbeatInterval(Duration.ofSeconds(Long.MAX_VALUE)));
    // Together with the two assertions below, this pins the accepted size range to 4 through 32767
    // inclusive: 3 and 32768 fail, and both bounds build and read back unchanged.
    assertInvalidOptions(JDKWSOptions.builder().maxMessageSize(3));
    assertInvalidOptions(JDKWSOptions.builder().maxMessageSize(32768));
    assertEquals(32767, JDKWSOptions.builder().maxMessageSize(32767).build().getMaxMessageSize());
    assertEquals(4, JDKWSOptions.builder().maxMessageSize(4).build().getMaxMessageSize());
  }

  /**
   * Passes only when build throws IllegalArgumentException. Any other exception type propagates
   * and fails the test.
   */
  private static void assertInvalidOptions(JDKWSOptions.Builder builder)
  {
    try
    {
      builder.build();
      // Thrown outside the catch clause's type, so acceptance of bad options fails the test
      // instead of being swallowed as expected.
      throw new AssertionError("Invalid JDK WebSocket options were accepted");
    }
    catch (IllegalArgumentException expected)
    {
      // Expected.
    }
  }

  /**
   * Verifies that a plain ws URI is sent through the HttpClient's ProxySelector, reaches the proxy
   * as a tunnel request, and arrives at the origin as the upgrade GET.
   */
  public void testInjectedHttpClientRoutesWebSocketThroughConfiguredProxy() throws Exception
  {
    // Resources close in reverse order, proxy before origin, and both only after the client has
    // been closed in the inner finally.
    try (Origin origin = new Origin(); Proxy proxy = new Proxy(origin.getPort())) {
      RecordingProxySelector selector = new RecordingProxySelector(proxy);
      HttpClient client = HttpClient.newBuilder().proxy(selector).connectTimeout(Duration.ofSeconds(3)).build();
      try {
        IFactory factory = JDKWSUtil.createMessageConnectionFactory("jdk-proxy-ws", client, Duration.ofSeconds(3));
        connect(factory, URI.create("ws://127.0.0.1:" + origin.getPort() + "/probe"));

      assertTrue("ProxySelector.select was not invoked", selector.selections.get() > 0);
      // The selector is consulted with an http URI for a ws target, which is what the client hands
      // to ProxySelector.select here.
      assertEquals("http", selector.selectedURI.get().getScheme());
      assertEquals(java.net.Proxy.Type.HTTP, selector.selectedProxy.get().type());
      assertNull(selector.connectionFailure.get());
      assertNotNull(proxy.firstLine);
      // The proxy worker treats every request as a tunnel, so its first recorded line must be a
      // CONNECT to the origin's loopback address, not a proxied GET.
      assertTrue("Unexpected proxy request: " + proxy.firstLine, proxy.firstLine.startsWith("CONNECT 127.0.0.1:"));
      assertTrue(proxy.firstRequest.contains("Host:"));
      assertNotNull(origin.firstLine);
      assertTrue("Unexpected origin request: " + origin.firstLine, origin.firstLine.startsWith("GET /probe "));
      }
      finally { closeHttpClient(client); }
    }
  }

  /**
   * The same path as the plain test, but the origin speaks TLS. The handshake passes through the
   * tunnel end to end, so the proxy only ever sees the cleartext CONNECT.
   */
  public void testSecureWebSocketUsesConfiguredProxy() throws Exception
  {
    // The server context carries the key from testKeys, and the client context trusts the store in
    // testTrust, so the TLS handshake succeeds without touching the default trust store.
    SSLContext serverContext = createSSLContext(true);
    SSLContext clientContext = createSSLContext(false);
    try (Origin origin = new Origin(serverContext); Proxy proxy = new Proxy(origin.getPort())) {
      RecordingProxySelector selector = new RecordingProxySelector(proxy);
      HttpClient client = HttpClient.newBuilder().proxy(selector).sslContext(clientContext).connectTimeout(Duration.ofSeconds(4)).build();
      try {
        IFactory factory = JDKWSUtil.createMessageConnectionFactory("jdk-proxy-wss", client, Duration.ofSeconds(4));
        connect(factory, URI.create("wss://127.0.0.1:" + origin.getPort() + "/probe"));

      assertTrue("ProxySelector.select was not invoked", selector.selections.get() > 0);
      // For a wss target, the selector is expected to see an https URI.
      assertEquals("https", selector.selectedURI.get().getScheme());
      assertEquals(java.net.Proxy.Type.HTTP, selector.selectedProxy.get().type());
      assertNull(selector.connectionFailure.get());
      assertNotNull(proxy.firstLine);
      assertTrue("Unexpected proxy request: " + proxy.firstLine, proxy.firstLine.startsWith("CONNECT 127.0.0.1:"));
      assertTrue(proxy.firstRequest.contains("Host:"));
      assertNotNull(origin.firstLine);
      assertTrue("Unexpected origin request: " + origin.firstLine, origin.firstLine.startsWith("GET /probe "));
      }
      finally { closeHttpClient(client); }
    }
  }

  /**
   * Uses the factory that an initialized container registers under the type jdk, so no HttpClient
   * is injected here.
   */
  public void testDefaultProviderCompletesHandshake() throws Exception
  {
    try (Origin origin = new Origin())
    {
      IManagedContainer container = ContainerUtil.createInitializedContainer();
      try
      {
        MessageConnectionFactory factory = (MessageConnectionFactory)container.getFactory("org.eclipse.net4j.messageConnections", "jdk");
        connect(factory, URI.create("ws://127.0.0.1:" + origin.getPort() + "/default"));
        assertTrue(origin.firstLine.startsWith("GET /default "));
      }
      finally
      {
        // Deactivated in finally so the container is released even when the handshake assertion
        // fails.
        LifecycleUtil.deactivate(container);
      }
    }
  }

  /**
   * For both ws and wss, the origin first answers 401, and the client's Authenticator must supply
   * credentials on a retried upgrade request.
   */
  public void testConfiguredAuthenticatorHandlesWSAndWSSChallenges() throws Exception
  {
    SSLContext clientContext = createSSLContext(false);
    SSLContext serverContext = createSSLContext(true);
    for (boolean secure : new boolean[] { false, true })
    {
      // The null context makes the plain round use a cleartext server socket.
      try (Origin origin = new Origin(secure ? serverContext : null, true))
      {
        HttpClient.Builder builder = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .authenticator(new Authenticator()
            {
              @Override
              protected PasswordAuthentication getPasswordAuthentication()
              {
                return new PasswordAuthentication("user", "secret".toCharArray());
              }
            });
        if (secure)
        {
          builder.sslContext(clientContext);
        }

        HttpClient client = builder.build();
        try
        {
          IFactory factory = JDKWSUtil.createMessageConnectionFactory("jdk-auth-" + secure, client, Duration.ofSeconds(3));
          String scheme = secure ? "wss" : "ws";
          connect(factory, URI.create(scheme + "://127.0.0.1:" + origin.getPort() + "/auth"));
          // Each accepted connection increments requestCount, so at least two means the
          // unauthenticated attempt was followed by a retry.
          assertTrue("Expected an unauthenticated challenge followed by authenticated retry", origin.requestCount.get() >= 2);
          // Origin.authorization is overwritten on each request, so this checks the header that
          // the last, successful request carried.
          assertEquals("Basic dXNlcjpzZWNyZXQ=", origin.authorization);
        }
        finally
        {
          closeHttpClient(client);
        }
      }
    }
  }

  /**
   * Two factories with separate clients and selectors are registered in one container. Each
   * connection must go only through its own selector and proxy, with no configuration leaking
   * between them.
   */
  public void testProviderFactoriesKeepProxyConfigurationIsolated() throws Exception
  {
    try (Origin origin = new Origin(); Proxy firstProxy = new Proxy(origin.getPort());
        Proxy secondProxy = new Proxy(origin.getPort()))
    {
      AtomicInteger firstSelections = new AtomicInteger();
      AtomicInteger secondSelections = new AtomicInteger();
      RecordingProxySelector firstSelector = new RecordingProxySelector(firstProxy, firstSelections);
      RecordingProxySelector secondSelector = new RecordingProxySelector(secondProxy, secondSelections);
      // The first client is built before the try and the second inside it, so the outer finally
      // can always close the first and closes the second only if it was built.
      HttpClient firstClient = HttpClient.newBuilder().proxy(firstSelector).build();
      HttpClient secondClient = null;
      try
      {
        secondClient = HttpClient.newBuilder().proxy(secondSelector).build();
        IFactory firstFactory = JDKWSUtil.createMessageConnectionFactory("jdk-isolation-first", firstClient, Duration.ofSeconds(3));
        IFactory secondFactory = JDKWSUtil.createMessageConnectionFactory("jdk-isolation-second", secondClient, Duration.ofSeconds(3));

        IManagedContainer container = ContainerUtil.createInitializedContainer();
        try
        {
          container.registerFactory(firstFactory);
          container.registerFactory(secondFactory);
          MessageConnectionFactory registeredFirst = (MessageConnectionFactory)container.getFactory("org.eclipse.net4j.messageConnections", "jdk-isolation-first");
          MessageConnectionFactory registeredSecond = (MessageConnectionFactory)container.getFactory("org.eclipse.net4j.messageConnections", "jdk-isolation-second");

          connect(registeredFirst, URI.create("ws://127.0.0.1:" + origin.getPort() + "/first"));
          connect(registeredSecond, URI.create("ws://127.0.0.1:" + origin.getPort() + "/second"));

          assertTrue(firstSelections.get() > 0);
          assertTrue(secondSelections.get() > 0);
          // selectedURI keeps the last URI each selector saw, so a wrong path here would mean a
          // request was routed through the other factory's selector.
          assertEquals("/first", firstSelector.selectedURI.get().getPath());
          assertEquals("/second", secondSelector.selectedURI.get().getPath());
          assertEquals(java.net.Proxy.Type.HTTP, firstSelector.selectedProxy.get().type());
          assertEquals(java.net.Proxy.Type.HTTP, secondSelector.selectedProxy.get().type());
          assertNull(firstSelector.connectionFailure.get());
          assertNull(secondSelector.connectionFailure.get());
          assertNotNull(firstProxy.firstLine);
          assertNotNull(secondProxy.firstLine);
          // Origin.firstLine holds only the latest request, so the full list of request lines is
          // searched for both paths.
          assertTrue("Origin requests: " + origin.requests, origin.requests.stream().anyMatch(request -> request.startsWith("GET /first ")));
          assertTrue("Origin requests: " + origin.requests, origin.requests.stream().anyMatch(request -> request.startsWith("GET /second ")));
        }
        finally
        {
          LifecycleUtil.deactivate(container);
        }
      }
      finally
      {
        try
        {
          if (secondClient != null)
          {
            closeHttpClient(secondClient);
          }
        }
        finally
        {
          closeHttpClient(firstClient);
        }
      }
    }
  }

  /**
   * The origin reads the upgrade request but never answers it, so only the factory's 250 ms
   * opening-handshake timeout can end the attempt through the closed callback.
   */
  public void testConfiguredOpeningHandshakeTimeout() throws Exception
  {
    try (Origin origin = new Origin(null, false, true))
    {
      HttpClient client = HttpClient.newHttpClient();
      MessageConnector.IMessageConnection connection = null;
      try
      {
        IFactory factory = JDKWSUtil.createMessageConnectionFactory("jdk-timeout", client, Duration.ofMillis(250));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch closed = new CountDownLatch(1);
        // The connection is created outside connect so the test can attach its own listener that
        // fails on ready.
        connection = ((MessageConnectionFactory)factory).create("ws://127.0.0.1:" + origin.getPort() + "/withheld");

        long start = System.nanoTime();
        connection.start(new MessageConnector.IMessageConnection.Listener()
        {
          @Override
          public void ready()
          {
            fail("Withheld handshake unexpectedly completed");
          }

          @Override
          public void received(ByteBuffer buffer, Runnable release)
          {
          }

          @Override
          public void writable()
          {
          }

          @Override
          public void closed(Throwable cause)
          {
            failure.set(cause);
            closed.countDown();
          }
        });

        // The three-second wait is far above 250 ms, so a false result means the timeout was not
        // applied at all.
        assertTrue("Opening-handshake timeout was not applied", closed.await(3, TimeUnit.SECONDS));
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // A lower bound of 150 ms, below the configured 250 ms, allows for timer slack while
        // catching a failure that came well before the timeout. The 2000 ms upper bound catches a
        // timeout far larger than the one configured.
        assertTrue("Handshake failed before the configured timeout", elapsedMillis >= 150);
        assertTrue("Handshake timeout exceeded its bounded allowance", elapsedMillis < 2000);
        assertNotNull(failure.get());
      }
      finally
      {
        try
        {
          if (connection != null)
          {
            connection.abort();
          }
        }
        finally
        {
          closeHttpClient(client);
        }
      }
    }
  }

  /**
   * Exercises the overload that takes only an SSLContext, with no injected HttpClient.
   */
  public void testSSLContextConvenienceFactoryStillConnectsWSS() throws Exception
  {
    try (Origin origin = new Origin(createSSLContext(true)))
    {
      IFactory factory = JDKWSUtil.createMessageConnectionFactory("jdk-ssl-context", createSSLContext(false));
      connect(factory, URI.create("wss://127.0.0.1:" + origin.getPort() + "/ssl-context"));
      assertTrue(origin.firstLine.startsWith("GET /ssl-context "));
    }
  }

  /**
   * The bare null must resolve to exactly one two-argument overload at compile time, and the call
   * must still return a factory.
   */
  public void testNullSSLContextCallRemainsUnambiguous()
  {
    assertNotNull(JDKWSUtil.createMessageConnectionFactory("jdk-null-ssl", null));
  }

  /**
   * Starts one connection and waits up to five seconds for ready, recording any close cause so a
   * failed assertion can report it. The connection is aborted in finally on every path, so callers
   * need no cleanup.
   */
  private static void connect(IFactory provider, URI uri) throws Exception
  {
    MessageConnector.IMessageConnection connection = ((MessageConnectionFactory)provider).create(uri.toString());
    CountDownLatch ready = new CountDownLatch(1);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    try
    {
      connection.start(new MessageConnector.IMessageConnection.Listener()
      {
        @Override
        public void ready()
        {
          ready.countDown();
        }

        @Override
        public void received(ByteBuffer buffer, Runnable release)
        {
        }

        @Override
        public void writable()
        {
        }

        @Override
        public void closed(Throwable cause)
        {
          // compareAndSet keeps the first close cause and ignores later ones, such as a close
          // caused by the abort.
          failure.compareAndSet(null, cause);
        }
      });

      // The wait comes first, so the message names a close cause recorded while waiting.
      boolean opened = ready.await(5, TimeUnit.SECONDS);
      assertTrue("WebSocket opening handshake did not complete: " + failure.get(), opened);
    }
    finally
    {
      connection.abort();
    }
  }

  /**
   * Looks up close reflectively, so the call compiles even against an HttpClient that declares no
   * close method. Where it is absent, getMethod throws NoSuchMethodException at run time.
   */
  private static void closeHttpClient(HttpClient client) throws Exception
  {
    HttpClient.class.getMethod("close").invoke(client);
  }

  /**
   * Loads one JKS store. The server side builds key managers from it, and the client side builds
   * trust managers from it, never both in one context.
   */
  private static SSLContext createSSLContext(boolean server) throws Exception
  {
    KeyStore store = KeyStore.getInstance("JKS");
    File keyFile = new File("sslKey/" + (server ? "testKeys" : "testTrust"));
    // Falls back to a path relative to a parent directory when the tests run from outside the test
    // project.
    if (!keyFile.isFile())
    {
      keyFile = new File("plugins/org.eclipse.net4j.tests/sslKey/" + (server ? "testKeys" : "testTrust"));
    }

    try (InputStream input = new FileInputStream(keyFile))
    {
      store.load(input, "ab987c".toCharArray());
    }

    SSLContext context = SSLContext.getInstance("TLS");
    if (server)
    {
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(store, "ab987c".toCharArray());
      context.init(keyManagers.getKeyManagers(), null, new SecureRandom());
    }
    else
    {
      TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagers.init(store);
      context.init(null, trustManagers.getTrustManagers(), new SecureRandom());
    }

    return context;
  }

  /**
   * Reads one HTTP header block, stopping at the blank line that ends it or at end of stream, and
   * rejoins the lines with CRLF so request.indexOf("\r\n") finds the end of the request line.
   * ISO-8859-1 maps each byte to one char.
   */
  private static String readHeaders(Socket socket) throws Exception
  {
    // A new reader is created on each call, and each server calls this once per accepted socket.
    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    StringBuilder headers = new StringBuilder();
    String line;
    while ((line = reader.readLine()) != null && !line.isEmpty())
    {
      headers.append(line).append("\r\n");
    }

    return headers.toString();
  }

  /**
   * Returns the trimmed value of the first header whose name matches case-insensitively, and
   * throws if none does, so respond fails loudly on a request with no WebSocket key.
   */
  private static String header(String request, String name)
  {
    for (String line : request.split("\r\n"))
    {
      // Comparing name.length() + 1 characters includes the colon. For example, a line starting
      // sec-websocket-key: matches Sec-WebSocket-Key, but a longer header name that only starts
      // with it does not.
      if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
      {
        return line.substring(name.length() + 1).trim();
      }
    }

    throw new IllegalStateException("Missing " + name);
  }

  /**
   * Same matching as header, but returns null when the header is absent, which the servers use to
   * tell unauthenticated requests apart.
   */
  private static String optionalHeader(String request, String name)
  {
    for (String line : request.split("\r\n"))
    {
      if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
      {
        return line.substring(name.length() + 1).trim();
      }
    }

    return null;
  }

  /**
   * Completes the WebSocket opening handshake with a 101 response. The accept value is derived as
   * the handshake standard prescribes: the client's key plus the protocol's fixed GUID, hashed
   * with SHA-1 and Base64-encoded.
   */
  private static void respond(Socket socket, String request) throws Exception
  {
    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
        .digest((header(request, "Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
    OutputStream output = socket.getOutputStream();
    output.write(("HTTP/1.1 101 Switching Protocols\r\n" + "Upgrade: websocket\r\n" + "Connection: Upgrade\r\n" + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n")
        .getBytes(StandardCharsets.ISO_8859_1));
    output.flush();
  }

  /**
   * Accepts null because a server may be closed before it ever accepted a connection.
   */
  private static void closeSocket(Socket socket) throws Exception
  {
    if (socket != null)
    {
      socket.close();
    }
  }

  /**
   * Waits up to two seconds and then throws, so a worker stuck in a blocking read surfaces as a
   * failure in close rather than a silent leak.
   */
  private static void joinWorker(Thread worker) throws InterruptedException
  {
    if (worker != null)
    {
      worker.join(2000);
      if (worker.isAlive())
      {
        throw new IllegalStateException(worker.getName() + " did not stop");
      }
    }
  }

  /**
   * Routes every URI to one HTTP proxy at the given Proxy's loopback port, and records the call
   * count, the last URI, the proxy it returned and any reported connect failure for the tests to
   * assert on.
   */
  private static final class RecordingProxySelector extends ProxySelector
  {
    private final Proxy proxy;

    private final AtomicInteger selections;

    private final AtomicReference<URI> selectedURI = new AtomicReference<>();

    private final AtomicReference<java.net.Proxy> selectedProxy = new AtomicReference<>();

    private final AtomicReference<IOException> connectionFailure = new AtomicReference<>();

    public RecordingProxySelector(Proxy proxy)
    {
      this(proxy, new AtomicInteger());
    }

    public RecordingProxySelector(Proxy proxy, AtomicInteger selections)
    {
      this.proxy = proxy;
      this.selections = selections;
    }

    /**
     * Counts and records each call. The counter may be shared with the test, as in the isolation
     * test.
     */
    @Override
    public List<java.net.Proxy> select(URI uri)
    {
      selections.incrementAndGet();
      selectedURI.set(uri);
      // Uses the proxy's port at the moment of selection, so the Proxy must already be listening
      // when the client connects.
      java.net.Proxy result = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getPort()));
      selectedProxy.set(result);
      return List.of(result);
    }

    /**
     * The client calls this when it cannot reach the selected proxy. Tests assert it stays null,
     * so a stored exception means the tunnel was never opened.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException failure)
    {
      connectionFailure.set(failure);
    }
  }

  /**
   * Single-threaded fake WebSocket server. One worker accepts one connection at a time, records
   * the request, and then answers with a 401, a 101, or nothing at all, depending on its
   * constructor flags.
   */
  private static final class Origin implements AutoCloseable
  {
    private final ServerSocket server;

    private final Thread worker;

    /**
     * Held so close can shut the connection the worker is blocked reading from.
     */
    private volatile Socket activeSocket;

    /**
     * Despite its name, this is overwritten on every request and holds the latest request line.
     * firstRequest is the field that keeps the first.
     */
    private volatile String firstLine;

    private volatile String firstRequest;

    /**
     * Also overwritten per request, and null when the latest request carried no Authorization
     * header.
     */
    private volatile String authorization;

    private final AtomicInteger requestCount = new AtomicInteger();

    /**
     * Synchronized because the worker appends while test threads read and stream it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public Origin() throws Exception
    {
      this(null);
    }

    public Origin(SSLContext context) throws Exception
    {
      this(context, false, false);
    }

    public Origin(SSLContext context, boolean authenticationRequired) throws Exception
    {
      this(context, authenticationRequired, false);
    }

    public Origin(SSLContext context, boolean authenticationRequired, boolean withholdHandshake) throws Exception
    {
      server = context == null
          ? new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
          : context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
      worker = new Thread(() ->
      {
        while (!server.isClosed())
        {
          // try-with-resources closes each accepted socket before the next accept, so connections
          // are served strictly one after another.
          try (Socket socket = server.accept())
          {
            activeSocket = socket;
            // The five-second read timeout keeps a silent client from blocking the worker
            // indefinitely.
            socket.setSoTimeout(5000);
            String request = readHeaders(socket);
            if (firstRequest == null)
            {
              firstRequest = request;
            }

            // Assumes the header block holds at least one CRLF. An empty block makes indexOf
            // return -1 and substring throw, which the catch below reports.
            firstLine = request.substring(0, request.indexOf("\r\n"));
            requests.add(firstLine);
            requestCount.incrementAndGet();
            authorization = optionalHeader(request, "Authorization");
            // Without a header, the 401 with Connection: close is sent and the socket is then
            // closed, so the client must retry on a new connection, which requestCount observes.
            if (authenticationRequired && authorization == null)
            {
              socket.getOutputStream().write(("HTTP/1.1 401 Unauthorized\r\n" + "WWW-Authenticate: Basic realm=\"local\"\r\n" + "Content-Length: 0\r\n"
                  + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
              socket.getOutputStream().flush();
            }
            else if (withholdHandshake)
            {
              // Reads the request but never responds, leaving the client waiting until its
              // handshake timeout or this socket's read timeout ends the connection.
              socket.getInputStream().read();
            }
            else
            {
              respond(socket, request);
              // After the 101, this blocks until the client closes or aborts the connection,
              // keeping the upgraded connection open for as long as the test uses it.
              socket.getInputStream().read();
            }
          }
          catch (Exception ex)
          {
            // Once close has shut the server socket, the resulting accept or read exception is
            // expected and is not printed.
            if (!server.isClosed())
            {
              ex.printStackTrace();
            }
          }
        }
      }, "jdk-ws-test-origin");
      worker.setDaemon(true);
      worker.start();
    }

    public int getPort()
    {
      return server.getLocalPort();
    }

    /**
     * Closes the server first so accept fails and the loop condition ends, then the active socket
     * so a blocked read returns, and only then joins the worker. Each step runs in its own finally
     * so a failure cannot skip a later step.
     */
    @Override
    public void close() throws Exception
    {
      try
      {
        server.close();
      }
      finally
      {
        try
        {
          closeSocket(activeSocket);
        }
        finally
        {
          joinWorker(worker);
        }
      }
    }
  }

  /**
   * Fake HTTP tunneling proxy. It reads one request per connection, optionally demands Basic proxy
   * credentials with a 407, then connects to originPort and relays bytes both ways until either
   * side closes.
   */
  static final class Proxy implements AutoCloseable
  {
    private static final String AUTH_USERNAME = "proxy-user";

    private static final String AUTH_PASSWORD = "proxy-secret";

    private final ServerSocket server;

    private final Thread worker;

    private final List<String> connectRequests = Collections.synchronizedList(new ArrayList<>());

    private final List<String> proxyAuthorizations = Collections.synchronizedList(new ArrayList<>());

    private final AtomicInteger challenges = new AtomicInteger();

    /**
     * The target is fixed at construction. The host and port in the CONNECT line are recorded but
     * not used for routing.
     */
    private final int originPort;

    /**
     * Null when no authentication is required. Otherwise it is the exact Proxy-Authorization value
     * a retried request must carry.
     */
    private final String expectedAuthorization;

    private volatile String firstLine;

    private volatile String firstRequest;

    private volatile Socket clientSocket;

    private volatile Socket targetSocket;

    /**
     * Replaced for each tunnel, so close can only join the forwarder of the latest tunnel.
     */
    private volatile Thread forwardWorker;

    public Proxy(int originPort) throws Exception
    {
      this(originPort, null, null);
    }

    public Proxy(int originPort, boolean authenticationRequired) throws Exception
    {
      this(originPort, authenticationRequired ? AUTH_USERNAME : null, authenticationRequired ? AUTH_PASSWORD : null);
    }

    public Proxy(int originPort, String username, String password) throws Exception
    {
      this.originPort = originPort;
      // Builds the header value from the given user and password. The enabled-authentication test
      // compares the second recorded request against it.
      expectedAuthorization = username == null
          ? null
          : "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
      server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
      worker = new Thread(() ->
      {
        while (!server.isClosed())
        {
          // One connection at a time: the worker itself copies origin-to-client, so it cannot
          // accept the next request until the current tunnel ends.
          try (Socket socket = server.accept())
          {
            clientSocket = socket;
            socket.setSoTimeout(5000);
            String request = JDKProviderConfigurationTest.readHeaders(socket);
            String requestLine = request.substring(0, request.indexOf("\r\n"));
            String authorization = optionalHeader(request, "Proxy-Authorization");
            // firstRequest and firstLine are set only once, from the first request, unlike Origin
            // where the line is overwritten per request.
            if (firstRequest == null)
            {
              firstRequest = request;
              firstLine = requestLine;
            }

            connectRequests.add(requestLine);
            // Records the header even when it is null, so index 0 shows whether the first attempt
            // came without credentials.
            proxyAuthorizations.add(authorization);
            // A missing or mismatched header gets the 407 challenge. A match, or no expected
            // value, opens the tunnel.
            if (expectedAuthorization != null && !expectedAuthorization.equals(authorization))
            {
              socket.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n" + "Proxy-Authenticate: Basic realm=\"local-proxy\"\r\n"
                  + "Content-Length: 0\r\n" + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
              socket.getOutputStream().flush();
              challenges.incrementAndGet();
              // continue skips the tunnel, and try-with-resources closes the client socket, so a
              // retry must arrive on a new connection.
              continue;
            }

            try (Socket target = new Socket(InetAddress.getByName("127.0.0.1"), this.originPort))
            {
              targetSocket = target;
              // The 200 reply is sent only after the origin connection succeeds. A refused origin
              // makes the constructor throw, and the exception is printed instead.
              socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
              socket.getOutputStream().flush();
              // A separate daemon thread copies client-to-origin while the worker copies
              // origin-to-client, because each copy blocks on its own read.
              forwardWorker = new Thread(() -> copy(socket, target), "jdk-ws-test-forward");
              forwardWorker.setDaemon(true);
              forwardWorker.start();
              copy(target, socket);
            }
          }
          catch (Exception ex)
          {
            if (!server.isClosed())
            {
              ex.printStackTrace();
            }
          }
        }
      }, "jdk-ws-test-proxy");
      worker.setDaemon(true);
      worker.start();
    }

    /**
     * Returns the same credentials that the authentication-required constructor expects, so an
     * Authenticator using it always satisfies the proxy.
     */
    public PasswordAuthentication createPasswordAuthentication()
    {
      return new PasswordAuthentication(AUTH_USERNAME, AUTH_PASSWORD.toCharArray());
    }

    public int getPort()
    {
      return server.getLocalPort();
    }

    /**
     * Closes the listener, then both tunnel sockets to unblock the two copy loops, then joins the
     * forwarder before the main worker, each in a nested finally so every step runs.
     */
    @Override
    public void close() throws Exception
    {
      try
      {
        server.close();
      }
      finally
      {
        try
        {
          closeSocket(clientSocket);
        }
        finally
        {
          try
          {
            closeSocket(targetSocket);
          }
          finally
          {
            try
            {
              joinWorker(forwardWorker);
            }
            finally
            {
              joinWorker(worker);
            }
          }
        }
      }
    }

    /**
     * Copies in 4096-byte chunks until end of stream or an I/O error, flushing each chunk so
     * upgrade and frame bytes are not delayed.
     */
    private static void copy(Socket source, Socket target)
    {
      try
      {
        byte[] buffer = new byte[4096];
        // read returns -1 only at end of stream, and a count of 0 is harmless to write, so the
        // condition tests for >= 0.
        for (int count; (count = source.getInputStream().read(buffer)) >= 0;)
        {
          target.getOutputStream().write(buffer, 0, count);
          target.getOutputStream().flush();
        }
      }
      catch (Exception ignored)
      {
      }
      finally
      {
        try
        {
          // Half-closes the target so its reader sees end of stream, which lets the opposite copy
          // direction finish in turn.
          target.shutdownOutput();
        }
        catch (Exception ignored)
        {
        }
      }
    }
  }

  /**
   * Separate test class that runs with the JVM's default tunneling settings, where Basic is
   * expected to be disabled for proxy tunnels.
   */
  public static final class DefaultProxyAuthenticationTest extends AbstractOMTest
  {
    /**
     * Expects the proxy's 407 to end the opening handshake without any authenticated retry and
     * without consulting the Authenticator.
     */
    public void testDefaultJDKConfigurationRejectsBasicAuthenticationForConnectTunnels() throws Exception
    {
      try (Origin origin = new Origin(); Proxy proxy = new Proxy(origin.getPort(), true))
      {
        RecordingProxySelector selector = new RecordingProxySelector(proxy);
        AtomicInteger authenticatorCalls = new AtomicInteger();
        HttpClient client = HttpClient.newBuilder()
            .proxy(selector)
            .connectTimeout(Duration.ofSeconds(3))
            .authenticator(new Authenticator()
            {
              @Override
              protected PasswordAuthentication getPasswordAuthentication()
              {
                authenticatorCalls.incrementAndGet();
                return proxy.createPasswordAuthentication();
              }
            })
            .build();
        MessageConnector.IMessageConnection connection = null;
        try
        {
          IFactory factory = JDKWSUtil.createMessageConnectionFactory("jdk-proxy-auth-default", client, Duration.ofSeconds(3));
          connection = ((MessageConnectionFactory)factory).create("ws://127.0.0.1:" + origin.getPort() + "/proxy-auth");

          CountDownLatch closed = new CountDownLatch(1);
          AtomicReference<Throwable> failure = new AtomicReference<>();
          connection.start(new MessageConnector.IMessageConnection.Listener()
          {
            @Override
            public void ready()
            {
              fail("Basic proxy authentication unexpectedly succeeded with the JDK default disabled-scheme setting");
            }

            @Override
            public void received(ByteBuffer buffer, Runnable release)
            {
            }

            @Override
            public void writable()
            {
            }

            @Override
            public void closed(Throwable cause)
            {
              failure.set(cause);
              closed.countDown();
            }
          });

          // Five seconds bounds the wait. The closed callback, not a timeout, must end the
          // attempt.
          assertTrue("The 407 CONNECT response did not terminate the WebSocket opening handshake", closed.await(5, TimeUnit.SECONDS));
          assertNotNull(failure.get());
          // Exactly one CONNECT and one challenge prove the client made no second attempt. The
          // recorded null header shows it never sent credentials.
          assertEquals(1, proxy.connectRequests.size());
          assertEquals(1, proxy.challenges.get());
          assertNull(proxy.proxyAuthorizations.get(0));
          // The Authenticator was never called, and the tunnel was never opened, so the origin saw
          // no request.
          assertEquals(0, authenticatorCalls.get());
          assertTrue(origin.requests.isEmpty());
        }
        finally
        {
          try
          {
            if (connection != null)
            {
              connection.abort();
            }
          }
          finally
          {
            closeHttpClient(client);
          }
        }
      }
    }
  }

  /**
   * Separate test class that needs a JVM started with an empty disabled-schemes property, so Basic
   * credentials are allowed for tunnels.
   */
  public static final class EnabledProxyAuthenticationTest extends AbstractOMTest
  {
    public void testAuthenticatedConnectTunnelCompletesWhenBasicTunnelingIsEnabled() throws Exception
    {
      // Checks the launch precondition first, so a JVM without the property fails here with
      // instructions rather than at a confusing later assertion.
      assertEquals("Launch this test in a separate JVM with -Djdk.http.auth.tunneling.disabledSchemes=", "",
          System.getProperty("jdk.http.auth.tunneling.disabledSchemes"));

      try (Origin origin = new Origin(); Proxy proxy = new Proxy(origin.getPort(), true))
      {
        RecordingProxySelector selector = new RecordingProxySelector(proxy);
        AtomicInteger proxyAuthenticatorCalls = new AtomicInteger();
        AtomicReference<Authenticator.RequestorType> requestorType = new AtomicReference<>();
        HttpClient client = HttpClient.newBuilder()
            .proxy(selector)
            .connectTimeout(Duration.ofSeconds(3))
            .authenticator(new Authenticator()
            {
              @Override
              protected PasswordAuthentication getPasswordAuthentication()
              {
                requestorType.set(getRequestorType());
                proxyAuthenticatorCalls.incrementAndGet();
                return proxy.createPasswordAuthentication();
              }
            })
            .build();
        try
        {
          IFactory factory = JDKWSUtil.createMessageConnectionFactory("jdk-proxy-auth-enabled", client, Duration.ofSeconds(3));
          connect(factory, URI.create("ws://127.0.0.1:" + origin.getPort() + "/proxy-auth"));

          // The first CONNECT is challenged, and at least one retry must follow it.
          assertTrue("Proxy authentication challenge was not retried", proxy.connectRequests.size() >= 2);
          assertEquals(1, proxy.challenges.get());
          assertNull(proxy.proxyAuthorizations.get(0));
          // Index 1 is the retried request, which must carry exactly the Basic value built from
          // the proxy's own credentials.
          assertEquals(proxy.expectedAuthorization, proxy.proxyAuthorizations.get(1));
          assertEquals(Authenticator.RequestorType.PROXY, requestorType.get());
          assertTrue("Proxy Authenticator was not consulted", proxyAuthenticatorCalls.get() > 0);
          // The origin must see the upgrade GET only after the authenticated tunnel was
          // established, since the proxy never forwards a challenged request.
          assertEquals("GET /proxy-auth HTTP/1.1", origin.firstLine);
        }
        finally
        {
          closeHttpClient(client);
        }
      }
    }
  }
}

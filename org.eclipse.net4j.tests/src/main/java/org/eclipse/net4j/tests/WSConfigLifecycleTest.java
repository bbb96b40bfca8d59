/*
 * Lifecycle checks that run only under the WebSocket configurations, WS and WSS. One test sends an
 * int request over a fresh signal protocol, restarts the container, and sends again. The other
 * closes the server side's underlying WebSocket and polls until the acceptor has no connectors and
 * the client protocol is inactive.
 */
package org.eclipse.net4j.tests;

import junit.framework.Test;

import org.eclipse.net4j.acceptor.IAcceptor;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.tests.config.AbstractConfigTest;
import org.eclipse.net4j.tests.config.Net4jTestSuite;
import org.eclipse.net4j.tests.config.TestConfig;
import org.eclipse.net4j.tests.signal.IntRequest;
import org.eclipse.net4j.tests.signal.TestSignalProtocol;

/**
 * JVM, TCP and SSL are excluded because the WebSocket-specific hooks these tests use exist only
 * for WS and WSS.
 */
@Net4jTestSuite.ExcludedConfig({ TestConfig.JVM.class, TestConfig.TCP.class, TestConfig.SSL.class })
public class WSConfigLifecycleTest extends AbstractConfigTest
{
  public static Test suite()
  {
    Net4jTestSuite suite = new Net4jTestSuite(WSConfigLifecycleTest.class.getName(), TestConfig.WS.class,
        TestConfig.WSS.class);
    suite.addTestSuite(WSConfigLifecycleTest.class);
    return suite;
  }

  public void testContainerRestartUsesNewAcceptor() throws Exception
  {
    startTransport();
    assertSignalRoundTrip();

    // The round trip after the restart only passes if the client reaches the acceptor created by
    // the new container.
    restartContainer();

    assertSignalRoundTrip();
  }

  public void testUnderlyingWebSocketClosureTerminatesClientProtocol() throws Exception
  {
    startTransport();

    TestSignalProtocol protocol = new TestSignalProtocol(getConnector());

    IConnector acceptedConnector = getServerConnector();
    IAcceptor acceptor = getAcceptor();
    try
    {
      // Closing the underlying connection directly, not through the connector API, checks that
      // closure still reaches both the acceptor and the client protocol.
      config.closeUnderlyingConnection(acceptedConnector);
      // Both conditions settle asynchronously, so each is polled until it holds or the wait times
      // out.
      assertNoTimeout(() -> acceptor.getAcceptedConnectors().length == 0);
      assertNoTimeout(() -> !protocol.isActive());
    }
    finally
    {
      protocol.close();
    }
  }

  private void assertSignalRoundTrip() throws Exception
  {
    TestSignalProtocol protocol = new TestSignalProtocol(getConnector());
    try
    {
      int value = 23063;
      // The reply must equal the value sent, so any non-zero value shows that a full request and
      // response crossed the transport.
      assertEquals(value, new IntRequest(protocol, value).send().intValue());
    }
    finally
    {
      protocol.close();
    }
  }
}

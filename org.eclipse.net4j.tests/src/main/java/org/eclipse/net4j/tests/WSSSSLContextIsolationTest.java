/*
 * Checks that a WSS connector built from a second provider factory, whose TLS context trusts no
 * certificates, cannot connect to the fixture's acceptor, while the fixture's own connector keeps
 * working. The test starts the WSS transport and registers the extra provider under its own type
 * name. It then asks the container for a connector whose description selects that provider, and
 * expects activation or opening a protocol to throw. Finally it checks that the acceptor's
 * connector count is unchanged and that a request still round-trips over the trusted connector.
 */
package org.eclipse.net4j.tests;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import junit.framework.Test;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.tests.config.AbstractConfigTest;
import org.eclipse.net4j.tests.config.Net4jTestSuite;
import org.eclipse.net4j.tests.config.TestConfig;
import org.eclipse.net4j.tests.signal.IntRequest;
import org.eclipse.net4j.tests.signal.TestSignalProtocol;
import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.ws.IWSConnector;
import org.eclipse.net4j.ws.WSSUtil;
import org.eclipse.net4j.ws.jdk.JDKWSUtil;

/**
 * Checks that a WSS provider with a different TLS configuration does not share the SSL context
 * of another provider.
 */
@Net4jTestSuite.ExcludedConfig({ TestConfig.JVM.class, TestConfig.TCP.class, TestConfig.SSL.class, TestConfig.WS.class })
public class WSSSSLContextIsolationTest extends AbstractConfigTest
{
  // Used both to register the factory and in the "provider:" token of the connector description,
  // so the two must stay equal.
  private static final String UNTRUSTED_PROVIDER_TYPE = "jdk-wss-empty-trust";

  @Override
  protected TestConfig.WSS getDefaultFactory()
  {
    return new TestConfig.WSS();
  }

  public static Test suite()
  {
    Net4jTestSuite suite = new Net4jTestSuite(WSSSSLContextIsolationTest.class.getName(), TestConfig.WSS.class);
    suite.addTestSuite(WSSSSLContextIsolationTest.class);
    return suite;
  }

  public void testProviderTLSContextsAreIsolated() throws Exception
  {
    startTransport();

    IWSConnector trustedConnector = (IWSConnector)getConnector();
    // Baseline taken before the untrusted attempt, so the later assertion catches any connector
    // the failed handshake might still have added.
    int acceptedConnectors = getAcceptor().getAcceptedConnectors().length;
    SSLContext emptyTrustContext = createEmptyTrustContext();
    IFactory untrustedProvider = JDKWSUtil.createMessageConnectionFactory(UNTRUSTED_PROVIDER_TYPE, emptyTrustContext);
    connectorContainer.registerFactory(untrustedProvider);

    String description = WSSUtil.getConnectorDescription(trustedConnector.getServiceURI(), trustedConnector.getAcceptorName(), new String[] { "provider:" + UNTRUSTED_PROVIDER_TYPE });
    IConnector untrustedConnector = (IConnector)connectorContainer.getElement("org.eclipse.net4j.connectors", "wss", description, false);
    // Caps the wait for opening a channel so the expected failure shows up quickly.
    untrustedConnector.setOpenChannelTimeout(2000);

    try
    {
      try
      {
        // Any exception from activation or from opening the protocol counts as the expected
        // rejection; fail throws an Error, which the catch below does not swallow.
        LifecycleUtil.activate(untrustedConnector);
        new TestSignalProtocol(untrustedConnector);
        fail("The provider with an empty trust store must not connect to the fixture certificate");
      }
      catch (Exception expected)
      {
        // Expected
      }

      assertEquals("The untrusted provider must not add an accepted Net4j connector", acceptedConnectors, getAcceptor().getAcceptedConnectors().length);

      // Opened after the failure to show the fixture connector's TLS setup was not affected by the
      // empty-trust provider.
      TestSignalProtocol trustedProtocol = new TestSignalProtocol(trustedConnector);

      try
      {
        int value = 23063;
        assertEquals(value, new IntRequest(trustedProtocol, value).send().intValue());
      }
      finally
      {
        trustedProtocol.close();
      }
    }
    finally
    {
      untrustedConnector.close();
    }
  }

  private static SSLContext createEmptyTrustContext() throws Exception
  {
    KeyStore trustStore = KeyStore.getInstance("JKS");
    // Loading from a null stream yields an empty keystore, so the derived trust managers accept no
    // server certificate.
    trustStore.load(null, null);

    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagers.init(trustStore);

    SSLContext sslContext = SSLContext.getInstance("TLS");
    // No key managers are given, so this context presents no client certificate.
    sslContext.init(null, trustManagers.getTrustManagers(), new SecureRandom());
    return sslContext;
  }
}

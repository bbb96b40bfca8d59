/*
 * Wires both ends of one transport in a single process. The container supplies the acceptor and
 * the server-side protocol factory, Jetty hands upgraded requests to that acceptor, and the client
 * connector addresses the acceptor by name. Each argument travels as one blocking request whose
 * confirmation carries the reply. The finally block stops Jetty before deactivating the container.
 */
package org.eclipse.net4j.examples;

import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.signal.IndicationWithResponse;
import org.eclipse.net4j.signal.RequestWithConfirmation;
import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.net4j.util.container.ContainerUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.factory.Factory;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.ws.IWSAcceptor;
import org.eclipse.net4j.ws.WSUtil;
import org.eclipse.net4j.ws.jetty.server.JettyWSUtil;

/**
 * Starts a Jetty 12 server on a free loopback port that serves a WebSocket acceptor, connects a client over the JDK
 * provider and sends each argument as a request of a small signal protocol; the server answers it upper-cased.
 */
public final class WSExample
{
  public static void main(String[] args) throws Exception
  {
    IManagedContainer container = ContainerUtil.createInitializedContainer();
    // The group and type must match what the client protocol opens, since the acceptor's
    // connectors create their protocols from this group by type.
    container.registerFactory(new Factory("org.eclipse.net4j.serverProtocols", UpperCaseProtocol.TYPE)
    {
      @Override
      public Object create(String description)
      {
        return new UpperCaseProtocol();
      }
    });

    IWSAcceptor acceptor = WSUtil.getAcceptor(container, "example");
    Server server = new Server();
    ServerConnector http = new ServerConnector(server);
    // No port is set, so Jetty picks a free one; it is only known after start and is read from the
    // connector below.
    http.setHost("127.0.0.1");
    server.addConnector(http);
    ContextHandler context = new ContextHandler("/");
    context.setHandler(JettyWSUtil.createUpgradeHandler(server, context, "/net4j/*", acceptor));
    server.setHandler(context);
    server.start();

    try
    {
      // The URI carries the bound port and the acceptor's name, so it reaches the acceptor created
      // above.
      IConnector connector = WSUtil.getConnector(container, new URI("ws://127.0.0.1:" + http.getLocalPort() + "/net4j"),
          acceptor.getName());
      UpperCaseProtocol protocol = new UpperCaseProtocol();
      protocol.open(connector);
      for (String text : args)
      {
        // send() blocks until the server's confirmation arrives and returns what confirming reads.
        String reply = new RequestWithConfirmation<String>(protocol, UpperCaseProtocol.UPPER_CASE)
        {
          @Override
          protected void requesting(ExtendedDataOutputStream out) throws Exception
          {
            out.writeUTF(text);
          }

          @Override
          protected String confirming(ExtendedDataInputStream in) throws Exception
          {
            return in.readUTF();
          }
        }.send();

        System.out.println(text + " -> " + reply);
      }

      connector.close();
    }
    finally
    {
      server.stop();
      LifecycleUtil.deactivate(container);
    }
  }

  /**
   * Answers an upper-case request with its text upper-cased.
   */
  private static final class UpperCaseProtocol extends SignalProtocol<Object>
  {
    static final String TYPE = "example.upperCase";

    /**
     * The signal ID the request uses; createIndication answers every ID with the same indication.
     */
    static final short UPPER_CASE = 1;

    UpperCaseProtocol()
    {
      super(TYPE);
    }

    @Override
    protected IndicationWithResponse createIndication(short signalID)
    {
      return new IndicationWithResponse(this, signalID)
      {
        // Holds the text between indicating and responding; each indication is a new instance, so
        // concurrent requests do not share it.
        private String text;

        @Override
        protected void indicating(ExtendedDataInputStream in) throws Exception
        {
          text = in.readUTF();
        }

        @Override
        protected void responding(ExtendedDataOutputStream out) throws Exception
        {
          out.writeUTF(text.toUpperCase());
        }
      };
    }
  }
}

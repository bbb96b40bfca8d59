/*
 * Provides both ends of an echo protocol. Clients build it with a connector and open it at once,
 * while the nested Factory builds unopened instances for the server side, found by the group and
 * TYPE. Its indication reads an int and writes the same int back for any signal ID.
 */
package org.eclipse.net4j.tests.signal;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.signal.IndicationWithResponse;
import org.eclipse.net4j.signal.SignalProtocol;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;

/**
 * A signal protocol for tests: the server side answers an {@link IntRequest} with its int.
 */
public class TestSignalProtocol extends SignalProtocol<Object>
{
  public static final String TYPE = "test.signal";

  public TestSignalProtocol(IConnector connector)
  {
    this();
    open(connector);
  }

  /**
   * Used only by the Factory; the instance is returned unopened.
   */
  private TestSignalProtocol()
  {
    super(TYPE);
  }

  @Override
  protected IndicationWithResponse createIndication(short signalID)
  {
    return new IndicationWithResponse(this, signalID)
    {
      private int value;

      @Override
      protected void indicating(ExtendedDataInputStream in) throws Exception
      {
        value = in.readInt();
      }

      @Override
      protected void responding(ExtendedDataOutputStream out) throws Exception
      {
        out.writeInt(value);
      }
    };
  }

  /**
   * Creates the server side of the protocol.
   */
  public static class Factory extends org.eclipse.net4j.util.factory.Factory
  {
    public Factory()
    {
      // The same group that WSAcceptorFactory's protocol provider searches.
      super("org.eclipse.net4j.serverProtocols", TYPE);
    }

    @Override
    public TestSignalProtocol create(String description)
    {
      return new TestSignalProtocol();
    }
  }
}

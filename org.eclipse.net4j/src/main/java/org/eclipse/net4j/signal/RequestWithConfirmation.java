package org.eclipse.net4j.signal;

import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;

/**
 * A request that the peer's {@link IndicationWithResponse indication} confirms.
 */
public abstract class RequestWithConfirmation<RESULT> extends Signal
{
  protected RequestWithConfirmation(SignalProtocol<?> protocol, short signalID)
  {
    super(protocol, signalID);
  }

  /**
   * Sends the request and waits until the confirmation has been read.
   *
   * @throws SignalProtocolDeactivatedException if the protocol is deactivated meanwhile.
   */
  public RESULT send() throws Exception
  {
    SignalProtocol<?> protocol = getProtocol();
    int correlation = protocol.register(this);
    try
    {
      ExtendedDataOutputStream out = new ExtendedDataOutputStream(createOutputStream(correlation, getID()));
      requesting(out);
      out.flush();
      return confirming(new ExtendedDataInputStream(createInputStream()));
    }
    finally
    {
      protocol.deregister(correlation, this);
      finish();
    }
  }

  protected abstract void requesting(ExtendedDataOutputStream out) throws Exception;

  protected abstract RESULT confirming(ExtendedDataInputStream in) throws Exception;
}

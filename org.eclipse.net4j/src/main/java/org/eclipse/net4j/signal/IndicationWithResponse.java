package org.eclipse.net4j.signal;

import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;

/**
 * The peer's side of a {@link RequestWithConfirmation}: reads the request and writes the response.
 */
public abstract class IndicationWithResponse extends Signal
{
  protected IndicationWithResponse(SignalProtocol<?> protocol, short signalID)
  {
    super(protocol, signalID);
  }

  protected abstract void indicating(ExtendedDataInputStream in) throws Exception;

  protected abstract void responding(ExtendedDataOutputStream out) throws Exception;

  void run()
  {
    int correlation = getCorrelation();
    try
    {
      indicating(new ExtendedDataInputStream(createInputStream()));
      ExtendedDataOutputStream out = new ExtendedDataOutputStream(createOutputStream(-correlation, null));
      responding(out);
      out.flush();
    }
    catch (Exception ex)
    {
      // The requester fails when the protocol is deactivated
    }
    finally
    {
      getProtocol().deregister(-correlation, this);
      finish();
    }
  }
}

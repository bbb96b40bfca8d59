package org.eclipse.spi.net4j;

import java.util.concurrent.ExecutorService;

import org.eclipse.net4j.buffer.IBufferProvider;
import org.eclipse.net4j.util.security.INegotiator;

/**
 * The settings of a connector.
 */
public class TransportConfig
{
  private volatile IBufferProvider bufferProvider;

  private volatile ExecutorService receiveExecutor;

  private volatile INegotiator negotiator;

  public IBufferProvider getBufferProvider()
  {
    return bufferProvider;
  }

  public void setBufferProvider(IBufferProvider bufferProvider)
  {
    this.bufferProvider = bufferProvider;
  }

  public ExecutorService getReceiveExecutor()
  {
    return receiveExecutor;
  }

  public void setReceiveExecutor(ExecutorService receiveExecutor)
  {
    this.receiveExecutor = receiveExecutor;
  }

  public INegotiator getNegotiator()
  {
    return negotiator;
  }

  public void setNegotiator(INegotiator negotiator)
  {
    this.negotiator = negotiator;
  }
}

/*
 * Holds four connector settings: a buffer provider, an executor service, a negotiator and a
 * function that maps a protocol type to a protocol. Each is a volatile field with a plain getter
 * and setter, so a value set on one thread is visible to readers on other threads without locking.
 */
package org.eclipse.spi.net4j;

import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import org.eclipse.net4j.buffer.IBufferProvider;
import org.eclipse.net4j.protocol.IProtocol;
import org.eclipse.net4j.util.security.INegotiator;

/**
 * The settings of a connector.
 */
public class TransportConfig
{
  private volatile IBufferProvider bufferProvider;

  private volatile ExecutorService receiveExecutor;

  private volatile INegotiator negotiator;

  private volatile Function<String, IProtocol<?>> protocolProvider;

  /**
   * Like every getter here, this returns null until its setter has been called, because no field
   * is given a default.
   */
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

  public Function<String, IProtocol<?>> getProtocolProvider()
  {
    return protocolProvider;
  }

  /**
   * Sets what creates the protocol of a type for a channel the peer opens; it returns <code>null</code> for none.
   */
  public void setProtocolProvider(Function<String, IProtocol<?>> protocolProvider)
  {
    this.protocolProvider = protocolProvider;
  }
}

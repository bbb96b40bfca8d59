package org.eclipse.net4j.util.security;

import java.nio.ByteBuffer;

/**
 * An {@link INegotiationContext} base that keeps the receiver and the state; {@link #transmitBuffer(ByteBuffer)} calls
 * {@link #send(ByteBuffer)}. Subclasses override {@link #setFinished(boolean)} to learn the outcome.
 */
public abstract class NegotiationContext implements INegotiationContext
{
  private volatile Receiver receiver;

  private volatile Object state;

  protected NegotiationContext()
  {
  }

  @Override
  public void transmitBuffer(ByteBuffer buffer)
  {
    send(buffer);
  }

  public void send(ByteBuffer buffer)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Receiver getReceiver()
  {
    return receiver;
  }

  @Override
  public void setReceiver(Receiver receiver)
  {
    this.receiver = receiver;
  }

  @Override
  public Object getState()
  {
    return state;
  }

  @Override
  public void setState(Object state)
  {
    this.state = state;
  }

  @Override
  public void setFinished(boolean success)
  {
  }
}

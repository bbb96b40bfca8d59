package org.eclipse.net4j.util.security;

import java.nio.ByteBuffer;

/**
 * The connection side of a negotiation: provides and transmits buffers, hands received ones to the
 * {@link #setReceiver(Receiver) receiver}, keeps the negotiation state and learns when the negotiation has finished.
 */
public interface INegotiationContext
{
  public ByteBuffer getBuffer();

  public void transmitBuffer(ByteBuffer buffer);

  public Receiver getReceiver();

  public void setReceiver(Receiver receiver);

  public Object getState();

  public void setState(Object state);

  public void setFinished(boolean success);

  /**
   * Receives the negotiation buffers of the peer.
   */
  @FunctionalInterface
  public interface Receiver
  {
    public void receiveBuffer(INegotiationContext context, ByteBuffer buffer);
  }
}

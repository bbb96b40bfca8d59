/*
 * Adds access to the WebSocket connector to an existing negotiation context. Buffers,
 * transmission, receiver, state and completion all go straight to the delegate, so this wrapper
 * holds no negotiation state of its own.
 */
package org.eclipse.net4j.internal.ws;

import java.nio.ByteBuffer;

import org.eclipse.net4j.util.security.INegotiationContext;
import org.eclipse.net4j.ws.IWSConnector;
import org.eclipse.net4j.ws.IWSNegotiationContext;

/**
 * Forwards to a connector's regular {@link INegotiationContext negotiation context}.
 */
public class WSNegotiationContext implements IWSNegotiationContext
{
  private final IWSConnector connector;

  private final INegotiationContext delegate;

  public WSNegotiationContext(IWSConnector connector, INegotiationContext delegate)
  {
    this.connector = connector;
    this.delegate = delegate;
  }

  @Override
  public IWSConnector getConnector()
  {
    // The only member answered here rather than by the delegate.
    return connector;
  }

  @Override
  public ByteBuffer getBuffer()
  {
    return delegate.getBuffer();
  }

  @Override
  public void transmitBuffer(ByteBuffer buffer)
  {
    delegate.transmitBuffer(buffer);
  }

  @Override
  public Receiver getReceiver()
  {
    return delegate.getReceiver();
  }

  @Override
  public void setReceiver(Receiver receiver)
  {
    delegate.setReceiver(receiver);
  }

  @Override
  public Object getState()
  {
    // State set through this wrapper lives in the delegate, so the wrapped context sees the same
    // state.
    return delegate.getState();
  }

  @Override
  public void setState(Object state)
  {
    delegate.setState(state);
  }

  @Override
  public void setFinished(boolean success)
  {
    delegate.setFinished(success);
  }
}

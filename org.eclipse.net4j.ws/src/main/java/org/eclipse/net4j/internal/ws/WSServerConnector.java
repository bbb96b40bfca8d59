package org.eclipse.net4j.internal.ws;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.connector.IServerConnector;
import org.eclipse.spi.net4j.MessageConnector;

/**
 * The server side of a WebSocket connection that a {@link WSAcceptor} has accepted. It can be reactivated with a new
 * {@link #setConnection(IMessageConnection) connection}; each connection is aborted at most once.
 */
public class WSServerConnector extends MessageConnector implements IServerConnector
{
  private final WSAcceptor acceptor;

  private volatile IMessageConnection connection;

  public WSServerConnector(WSAcceptor acceptor, IMessageConnection connection)
  {
    this.acceptor = acceptor;
    setConnection(connection);
  }

  @Override
  public WSAcceptor getAcceptor()
  {
    return acceptor;
  }

  /**
   * @return the current connection, whose {@link IMessageConnection#abort() abort} takes effect only once.
   */
  public IMessageConnection getConnection()
  {
    return connection;
  }

  @Override
  public void setConnection(IMessageConnection connection)
  {
    this.connection = new AbortOnce(connection);
    super.setConnection(this.connection);
  }

  /**
   * Forwards to a connection and lets only the first {@link #abort()} through.
   */
  private static final class AbortOnce implements IMessageConnection
  {
    private final IMessageConnection delegate;

    private final AtomicBoolean aborted = new AtomicBoolean();

    public AbortOnce(IMessageConnection delegate)
    {
      this.delegate = delegate;
    }

    @Override
    public void start(Listener listener)
    {
      delegate.start(listener);
    }

    @Override
    public boolean send(IBuffer buffer, SendCallback callback)
    {
      return delegate.send(buffer, callback);
    }

    @Override
    public void request(long messages)
    {
      delegate.request(messages);
    }

    @Override
    public void closeGracefully()
    {
      delegate.closeGracefully();
    }

    @Override
    public void abort()
    {
      if (aborted.compareAndSet(false, true))
      {
        delegate.abort();
      }
    }
  }
}

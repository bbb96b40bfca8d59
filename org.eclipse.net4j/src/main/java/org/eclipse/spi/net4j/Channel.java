package org.eclipse.spi.net4j;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.buffer.IBufferHandler;

/**
 * A channel that queues its buffers for its {@link Connector connector} to send and hands received ones to its receive
 * handler.
 */
public class Channel implements InternalChannel
{
  private final Queue<IBuffer> sendQueue = new ConcurrentLinkedQueue<>();

  private short id;

  private Connector connector;

  private volatile IBufferHandler receiveHandler;

  private volatile boolean active;

  public Channel()
  {
  }

  @Override
  public short getID()
  {
    return id;
  }

  @Override
  public void setID(short id)
  {
    this.id = id;
  }

  public Connector getConnector()
  {
    return connector;
  }

  @Override
  public boolean isActive()
  {
    return active;
  }

  @Override
  public void setReceiveHandler(IBufferHandler receiveHandler)
  {
    this.receiveHandler = receiveHandler;
  }

  @Override
  public Queue<IBuffer> getSendQueue()
  {
    return sendQueue;
  }

  @Override
  public void sendBuffer(IBuffer buffer)
  {
    synchronized (sendQueue)
    {
      sendQueue.add(buffer);
    }

    connector.multiplexChannel(this);
  }

  /**
   * Calls the receive handler, or releases the buffer if there is none.
   */
  @Override
  public void handleBufferFromMultiplexer(IBuffer buffer)
  {
    IBufferHandler handler = receiveHandler;
    if (handler == null)
    {
      buffer.release();
    }
    else
    {
      handler.handleBuffer(buffer);
    }
  }

  @Override
  public void close()
  {
    connector.closeChannel(this);
  }

  @Override
  public String toString()
  {
    return "Channel[" + id + "]";
  }

  void open(Connector connector)
  {
    this.connector = connector;
    active = true;
  }

  /**
   * Deactivates this channel and releases the buffers that are still queued.
   */
  void deactivate()
  {
    active = false;
    synchronized (sendQueue)
    {
      for (IBuffer buffer; (buffer = sendQueue.poll()) != null;)
      {
        buffer.release();
      }
    }
  }
}

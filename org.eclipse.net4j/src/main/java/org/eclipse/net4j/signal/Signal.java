package org.eclipse.net4j.signal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

import org.eclipse.net4j.buffer.IBuffer;

/**
 * A message exchange of a {@link SignalProtocol}: streams over the buffers of one correlation.
 */
public abstract class Signal
{
  private final SignalProtocol<?> protocol;

  private final short id;

  private final Queue<IBuffer> buffers = new ArrayDeque<>();

  private int correlation;

  private IBuffer current;

  private boolean finished;

  private boolean deactivated;

  protected Signal(SignalProtocol<?> protocol, short id)
  {
    this.protocol = protocol;
    this.id = id;
  }

  public SignalProtocol<?> getProtocol()
  {
    return protocol;
  }

  public short getID()
  {
    return id;
  }

  int getCorrelation()
  {
    return correlation;
  }

  void setCorrelation(int correlation)
  {
    this.correlation = correlation;
  }

  /**
   * Queues a received buffer, positioned after its correlation, for the input stream.
   *
   * @return <code>false</code> if this signal has finished.
   */
  synchronized boolean receive(IBuffer buffer)
  {
    if (finished)
    {
      return false;
    }

    buffers.add(buffer);
    notifyAll();
    return true;
  }

  synchronized void deactivate()
  {
    deactivated = true;
    notifyAll();
  }

  /**
   * Releases the buffers this signal still holds.
   */
  synchronized void finish()
  {
    finished = true;
    if (current != null)
    {
      current.release();
      current = null;
    }

    buffers.forEach(IBuffer::release);
    buffers.clear();
  }

  InputStream createInputStream()
  {
    return new InputStream()
    {
      @Override
      public int read() throws IOException
      {
        return next().get() & 0xFF;
      }

      @Override
      public int read(byte[] bytes, int offset, int length) throws IOException
      {
        if (length == 0)
        {
          return 0;
        }

        ByteBuffer byteBuffer = next();
        int count = Math.min(length, byteBuffer.remaining());
        byteBuffer.get(bytes, offset, count);
        return count;
      }
    };
  }

  /**
   * Creates a stream whose first buffer carries the correlation with the low bit set and, if not <code>null</code>,
   * the signal ID.
   */
  SignalOutputStream createOutputStream(int correlation, Short signalID)
  {
    return new SignalOutputStream(correlation, signalID);
  }

  /**
   * Waits for a buffer with unread data; a read buffer stays leased until the next one arrives.
   */
  private synchronized ByteBuffer next() throws IOException
  {
    while (current == null || !current.getByteBuffer().hasRemaining())
    {
      while (buffers.isEmpty())
      {
        if (deactivated)
        {
          throw new SignalProtocolDeactivatedException();
        }

        try
        {
          wait();
        }
        catch (InterruptedException ex)
        {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException();
        }
      }

      if (current != null)
      {
        current.release();
      }

      current = buffers.poll();
    }

    return current.getByteBuffer();
  }

  /**
   * Fills buffers of the protocol's channel and sends each when it is full or flushed.
   */
  final class SignalOutputStream extends OutputStream
  {
    private final int nextCorrelation;

    private Short signalID;

    private int correlation;

    private IBuffer buffer;

    private ByteBuffer byteBuffer;

    private SignalOutputStream(int correlation, Short signalID)
    {
      this.correlation = correlation | 1;
      nextCorrelation = correlation;
      this.signalID = signalID;
    }

    @Override
    public void write(int b)
    {
      open().put((byte)b);
    }

    @Override
    public void write(byte[] bytes, int offset, int length)
    {
      while (length > 0)
      {
        ByteBuffer target = open();
        int count = Math.min(length, target.remaining());
        target.put(bytes, offset, count);
        offset += count;
        length -= count;
      }
    }

    /**
     * Sends the current buffer, also if it has no data.
     */
    @Override
    public void flush()
    {
      open();
      send();
    }

    private void send()
    {
      protocol.getChannel().sendBuffer(buffer);
      buffer = null;
    }

    private ByteBuffer open()
    {
      if (buffer != null && !byteBuffer.hasRemaining())
      {
        send();
      }

      if (buffer == null)
      {
        buffer = protocol.provideBuffer();
        byteBuffer = buffer.startPutting(protocol.getChannel().getID()).putInt(correlation);
        if (signalID != null)
        {
          byteBuffer.putShort(signalID);
          signalID = null;
        }

        correlation = nextCorrelation;
      }

      return byteBuffer;
    }
  }
}

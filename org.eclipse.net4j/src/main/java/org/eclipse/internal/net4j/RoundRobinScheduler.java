package org.eclipse.internal.net4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.spi.net4j.InternalChannel;

/**
 * Schedules the channels that have buffers to send, one buffer per turn in ring order. Channels are compared by
 * identity. The first entry of the ring is the next or current channel.
 */
public class RoundRobinScheduler
{
  private final List<InternalChannel> ring = new ArrayList<>();

  private InternalChannel current;

  public RoundRobinScheduler()
  {
  }

  /**
   * Schedules the channel unless it is scheduled already.
   *
   * @return <code>true</code> if the scheduler was idle before, i.e. the sender must be notified.
   */
  public synchronized boolean offer(InternalChannel channel)
  {
    if (indexOf(channel) != -1)
    {
      return false;
    }

    ring.add(channel);
    return ring.size() == 1;
  }

  /**
   * Returns the current channel, or else the next one that is active and has buffers to send. Channels without are
   * dropped.
   */
  public synchronized InternalChannel select()
  {
    while (!ring.isEmpty())
    {
      InternalChannel channel = ring.get(0);
      if (channel.isActive() && !isEmpty(channel.getSendQueue()))
      {
        return current = channel;
      }

      ring.remove(0);
      current = null;
    }

    return null;
  }

  /**
   * Completes the turn of the current channel. A fully written buffer moves the channel to the back of the ring, or
   * out of it when it has nothing left to send.
   *
   * @return <code>true</code> if work remains, <code>false</code> if none does or the channel is not current.
   */
  public synchronized boolean complete(InternalChannel channel, boolean fullyWritten)
  {
    if (channel != current)
    {
      return false;
    }

    if (fullyWritten)
    {
      ring.remove(0);
      current = null;
      if (!isEmpty(channel.getSendQueue()))
      {
        ring.add(channel);
      }
    }

    return !ring.isEmpty();
  }

  /**
   * @return <code>true</code> if the channel was current and other channels remain, i.e. the sender must be notified.
   */
  public synchronized boolean remove(InternalChannel channel)
  {
    int index = indexOf(channel);
    if (index == -1)
    {
      return false;
    }

    ring.remove(index);
    if (channel != current)
    {
      return false;
    }

    current = null;
    return !ring.isEmpty();
  }

  public synchronized void clear()
  {
    ring.clear();
    current = null;
  }

  public synchronized boolean isEmpty()
  {
    return ring.isEmpty();
  }

  private int indexOf(InternalChannel channel)
  {
    for (int i = 0; i < ring.size(); i++)
    {
      if (ring.get(i) == channel)
      {
        return i;
      }
    }

    return -1;
  }

  private static boolean isEmpty(Queue<IBuffer> queue)
  {
    synchronized (queue)
    {
      return queue.isEmpty();
    }
  }
}

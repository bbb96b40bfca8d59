package org.eclipse.spi.net4j;

import org.eclipse.net4j.channel.IChannel;
import org.eclipse.net4j.protocol.IProtocol2;
import org.eclipse.net4j.util.lifecycle.Lifecycle;

/**
 * A {@link IProtocol2 protocol} of a type, version 0 unless overridden, that knows the channel it handles.
 */
public abstract class Protocol<INFRA_STRUCTURE> extends Lifecycle implements IProtocol2<INFRA_STRUCTURE>
{
  private final String type;

  private volatile IChannel channel;

  public Protocol(String type)
  {
    this.type = type;
  }

  @Override
  public String getType()
  {
    return type;
  }

  @Override
  public int getVersion()
  {
    return 0;
  }

  public IChannel getChannel()
  {
    return channel;
  }

  public void setChannel(IChannel channel)
  {
    this.channel = channel;
  }
}

package org.eclipse.spi.net4j;

import org.eclipse.net4j.protocol.IProtocol2;

/**
 * A {@link IProtocol2 protocol} of a type, version 0 unless overridden.
 */
public abstract class Protocol<INFRA_STRUCTURE> implements IProtocol2<INFRA_STRUCTURE>
{
  private final String type;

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
}

package org.eclipse.net4j.protocol;

/**
 * A {@link IProtocol protocol} with a version that both sides of a channel must agree on.
 */
public interface IProtocol2<INFRA_STRUCTURE> extends IProtocol<INFRA_STRUCTURE>
{
  public int getVersion();
}

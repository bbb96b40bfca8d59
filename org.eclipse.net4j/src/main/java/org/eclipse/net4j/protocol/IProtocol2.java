package org.eclipse.net4j.protocol;

/**
 * A {@link IProtocol protocol} with a version that both sides of a channel must agree on. It extends the raw
 * {@link IProtocol}, so that a protocol of any infrastructure type can be returned where an
 * <code>IProtocol&lt;INFRA_STRUCTURE&gt;</code> is expected.
 */
@SuppressWarnings("rawtypes")
public interface IProtocol2<INFRA_STRUCTURE> extends IProtocol
{
  public int getVersion();
}

package org.eclipse.net4j.util.security;

/**
 * Negotiates, e.g. authenticates, a connection through an {@link INegotiationContext}.
 */
public interface INegotiator
{
  public boolean isInitiator();

  public void negotiate(INegotiationContext context);
}

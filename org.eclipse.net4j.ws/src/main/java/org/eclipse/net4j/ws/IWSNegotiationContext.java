package org.eclipse.net4j.ws;

import org.eclipse.net4j.util.security.INegotiationContext;

/**
 * The {@link INegotiationContext negotiation context} of a {@link IWSConnector WebSocket connector}.
 */
public interface IWSNegotiationContext extends INegotiationContext
{
  public IWSConnector getConnector();
}

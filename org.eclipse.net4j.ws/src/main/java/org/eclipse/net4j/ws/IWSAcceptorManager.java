package org.eclipse.net4j.ws;

import org.eclipse.net4j.internal.ws.WSAcceptorManager;

/**
 * Finds the active {@link IWSAcceptor acceptors} of this JVM by name.
 */
public interface IWSAcceptorManager
{
  public static final IWSAcceptorManager INSTANCE = WSAcceptorManager.INSTANCE;

  public IWSAcceptor getAcceptor(String name);
}

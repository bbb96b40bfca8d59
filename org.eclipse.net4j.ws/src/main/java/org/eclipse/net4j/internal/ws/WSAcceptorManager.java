package org.eclipse.net4j.internal.ws;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.net4j.ws.IWSAcceptor;
import org.eclipse.net4j.ws.IWSAcceptorManager;

/**
 * The registry of the active {@link IWSAcceptor acceptors}, one per name.
 */
public class WSAcceptorManager implements IWSAcceptorManager
{
  public static final WSAcceptorManager INSTANCE = new WSAcceptorManager();

  private final Map<String, IWSAcceptor> acceptors = new ConcurrentHashMap<>();

  protected WSAcceptorManager()
  {
  }

  @Override
  public IWSAcceptor getAcceptor(String name)
  {
    return acceptors.get(name);
  }

  /**
   * @return <code>false</code> if another acceptor is registered under the name.
   */
  public boolean registerAcceptor(IWSAcceptor acceptor)
  {
    return acceptors.putIfAbsent(acceptor.getName(), acceptor) == null;
  }

  public boolean deregisterAcceptor(IWSAcceptor acceptor)
  {
    return acceptors.remove(acceptor.getName(), acceptor);
  }

  public Map<String, ? extends IWSAcceptor> getAcceptorRegistry()
  {
    return Collections.unmodifiableMap(acceptors);
  }
}

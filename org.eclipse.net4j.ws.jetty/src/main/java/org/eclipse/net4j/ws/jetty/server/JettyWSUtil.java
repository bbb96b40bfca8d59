/*
 * Builds a Jetty WebSocket upgrade handler that hands upgrade requests at one path spec to a fixed
 * set of registered Net4j acceptors. A request names its acceptor in a "Net4jAcceptor" header. Its
 * decoded path must end with "/@" plus that name, and its security must match the acceptor's type.
 * Matching requests get a new message connection bound to that acceptor; the rest get 404 or 403
 * and are not upgraded.
 */
package org.eclipse.net4j.ws.jetty.server;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.eclipse.net4j.ws.IWSAcceptor;
import org.eclipse.net4j.ws.IWSAcceptorManager;
import org.eclipse.net4j.ws.jetty.internal.server.JettyWebSocketMessageConnection;

public final class JettyWSUtil
{
  private JettyWSUtil()
  {
  }

  public static WebSocketUpgradeHandler createUpgradeHandler(Server server, ContextHandler context, String pathSpec, IWSAcceptor... acceptors)
  {
    if (server == null || context == null || pathSpec == null || pathSpec.isEmpty() || acceptors == null || acceptors.length == 0)
    {
      throw new IllegalArgumentException("server, context, pathSpec, and at least one acceptor are required");
    }

    Map<String, IWSAcceptor> acceptorsByName = new HashMap<>();
    for (IWSAcceptor acceptor : acceptors)
    {
      // An acceptor is rejected if it is null, if the manager holds a different instance under its
      // name, or if an earlier array entry already used that name.
      if (acceptor == null || IWSAcceptorManager.INSTANCE.getAcceptor(acceptor.getName()) != acceptor
          || acceptorsByName.put(acceptor.getName(), acceptor) != null)
      {
        throw new IllegalArgumentException("acceptors must be active and have distinct names");
      }
    }

    // An immutable copy, so the request lambda only ever sees the acceptors that passed the checks
    // above.
    Map<String, IWSAcceptor> scoped = Map.copyOf(acceptorsByName);
    Handler existingHandler = context.getHandler();
    WebSocketUpgradeHandler upgradeHandler = WebSocketUpgradeHandler.from(server, context,
        container -> container.addMapping(pathSpec, (request, response, callback) -> {
          String acceptorName = request.getHeaders().get("Net4jAcceptor");
          IWSAcceptor acceptor = acceptorName == null ? null : scoped.get(acceptorName);
          String path = request.getHttpURI().getDecodedPath();
          // Registration is checked again on each request, so an acceptor that is no longer
          // registered under its name gets 404.
          if (acceptor == null || path == null || !path.endsWith("/@" + acceptor.getName())
              || IWSAcceptorManager.INSTANCE.getAcceptor(acceptor.getName()) != acceptor)
          {
            response.setStatus(HttpStatus.NOT_FOUND_404);
            callback.succeeded();
            return null;
          }

          boolean secure = "wss".equals(acceptor.getType());
          // A wss acceptor needs a secure request and a ws acceptor an insecure one; any other
          // type fails, since neither branch of the type check holds.
          if (request.isSecure() != secure || !("ws".equals(acceptor.getType()) || secure))
          {
            response.setStatus(HttpStatus.FORBIDDEN_403);
            callback.succeeded();
            return null;
          }

          return new JettyWebSocketMessageConnection(acceptor);
        }));
    // The context's previous handler becomes the delegate, so requests that are not upgraded still
    // reach it.
    upgradeHandler.setHandler(existingHandler);
    return upgradeHandler;
  }
}

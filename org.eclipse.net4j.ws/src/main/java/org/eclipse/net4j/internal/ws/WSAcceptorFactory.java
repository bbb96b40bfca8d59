package org.eclipse.net4j.internal.ws;

import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.protocol.IProtocol;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.factory.Factory;
import org.eclipse.net4j.util.factory.IFactory;

/**
 * Creates {@link WSAcceptor acceptors} named by the description. Their connectors take the protocols for the channels
 * that peers open from the container's factories in the group <code>org.eclipse.net4j.serverProtocols</code>.
 */
public class WSAcceptorFactory extends Factory
{
  public static final String PRODUCT_GROUP = "org.eclipse.net4j.acceptors";

  public WSAcceptorFactory()
  {
    this(WSConnectorFactory.TYPE);
  }

  protected WSAcceptorFactory(String type)
  {
    super(PRODUCT_GROUP, type);
  }

  @Override
  public WSAcceptor create(String description)
  {
    WSAcceptor acceptor = new WSAcceptor(getType());
    acceptor.setName(description);
    acceptor.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)4096));
    IManagedContainer container = getManagedContainer();
    acceptor.getConfig().setProtocolProvider(type -> {
      IFactory factory = container.getFactory("org.eclipse.net4j.serverProtocols", type);
      return factory == null ? null : (IProtocol<?>)factory.create(null);
    });
    return acceptor;
  }
}

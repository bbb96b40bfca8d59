package org.eclipse.net4j.internal.ws;

import org.eclipse.net4j.util.factory.Factory;

/**
 * Creates {@link WSAcceptor acceptors} named by the description.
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
    return acceptor;
  }
}

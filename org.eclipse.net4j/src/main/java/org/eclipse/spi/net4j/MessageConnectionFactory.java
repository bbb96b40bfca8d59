package org.eclipse.spi.net4j;

import org.eclipse.net4j.util.factory.Factory;
import org.eclipse.net4j.util.factory.ProductCreationException;

/**
 * Creates the provider connections of one type that {@link MessageConnector message connectors} run on.
 */
public abstract class MessageConnectionFactory extends Factory
{
  public static final String PRODUCT_GROUP = "org.eclipse.net4j.messageConnections";

  protected MessageConnectionFactory(String type)
  {
    super(PRODUCT_GROUP, type);
  }

  @Override
  public abstract MessageConnector.IMessageConnection create(String description) throws ProductCreationException;
}

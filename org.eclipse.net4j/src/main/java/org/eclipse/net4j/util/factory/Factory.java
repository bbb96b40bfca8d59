package org.eclipse.net4j.util.factory;

import org.eclipse.net4j.util.container.IManagedContainer;

/**
 * An {@link IFactory} base; a container it is registered in sets itself as the factory's
 * {@link #getManagedContainer() managed container}.
 */
public abstract class Factory implements IFactory
{
  private final FactoryKey key;

  private volatile IManagedContainer managedContainer;

  protected Factory(String productGroup, String type)
  {
    key = new FactoryKey(productGroup, type);
  }

  @Override
  public FactoryKey getKey()
  {
    return key;
  }

  public String getType()
  {
    return key.type();
  }

  public IManagedContainer getManagedContainer()
  {
    return managedContainer;
  }

  public void setManagedContainer(IManagedContainer managedContainer)
  {
    this.managedContainer = managedContainer;
  }
}

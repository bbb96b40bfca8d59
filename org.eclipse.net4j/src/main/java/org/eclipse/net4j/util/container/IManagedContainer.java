package org.eclipse.net4j.util.container;

import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.util.lifecycle.ILifecycle;

/**
 * A container of {@link IFactory factories} and of the elements they create, keyed by product group, type and
 * description.
 */
public interface IManagedContainer extends IContainer<Object>, ILifecycle
{
  public void registerFactory(IFactory factory);

  /**
   * @return the factory, or <code>null</code>.
   */
  public IFactory getFactory(String productGroup, String type);

  /**
   * Returns the element for the key, created by the factory of the product group and type if needed, and activated.
   */
  public Object getElement(String productGroup, String type, String description) throws ProductCreationException;

  public Object getElement(String productGroup, String type, String description, boolean activate)
      throws ProductCreationException;
}

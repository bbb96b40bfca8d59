/*
 * Finds a registered factory by product group and type, then caches one product per group, type
 * and description, creating it on the first request. A lifecycle product gets a listener that
 * drops its cache entry on DEACTIVATED. Deactivating the container snapshots and clears the cache,
 * then deactivates each product.
 */
package org.eclipse.net4j.util.container;

import org.eclipse.net4j.util.factory.Factory;
import org.eclipse.net4j.util.factory.FactoryKey;
import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.factory.ProductCreationException;
import org.eclipse.net4j.util.lifecycle.ILifecycle;
import org.eclipse.net4j.util.lifecycle.ILifecycleEvent;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The default {@link IManagedContainer}. An element is dropped when it deactivates; deactivating the container
 * deactivates its elements.
 */
public class ManagedContainer extends Container<Object> implements IManagedContainer
{
  private final Map<FactoryKey, IFactory> factories = new ConcurrentHashMap<>();

  private final Map<List<String>, Object> elements = new HashMap<>();

  public ManagedContainer()
  {
  }

  @Override
  public void registerFactory(IFactory factory)
  {
    if (factory instanceof Factory)
    {
      ((Factory)factory).setManagedContainer(this);
    }

    // A later factory with an equal key replaces the earlier one.
    factories.put(factory.getKey(), factory);
  }

  @Override
  public IFactory getFactory(String productGroup, String type)
  {
    return factories.get(new FactoryKey(productGroup, type));
  }

  @Override
  public Object getElement(String productGroup, String type, String description) throws ProductCreationException
  {
    return getElement(productGroup, type, description, true);
  }

  @Override
  public Object getElement(String productGroup, String type, String description, boolean activate)
      throws ProductCreationException
  {
    IFactory factory = getFactory(productGroup, type);
    if (factory == null)
    {
      throw new ProductCreationException("No factory for " + productGroup + ", " + type);
    }

    // List equality turns the three strings into a value key, so equal strings from different
    // calls hit the same entry.
    List<String> key = Arrays.asList(productGroup, type, description);
    Object element;
    synchronized (elements)
    {
      element = elements.get(key);
      if (element == null)
      {
        // The factory runs under the lock, so concurrent requests wait, and if it throws nothing
        // is cached.
        element = factory.create(description);
        elements.put(key, element);
        if (element instanceof ILifecycle)
        {
          Object product = element;
          ((ILifecycle)element).addListener(event -> {
            if (event instanceof ILifecycleEvent
                && ((ILifecycleEvent)event).getKind() == ILifecycleEvent.Kind.DEACTIVATED)
            {
              synchronized (elements)
              {
                // The two-argument remove drops the entry only while it still maps to this
                // product, so a newer product cached under the same key survives.
                elements.remove(key, product);
              }
            }
          });
        }
      }
    }

    if (activate)
    {
      // Runs outside the lock, so two callers may both activate the same product, and activate
      // does nothing unless the product is inactive.
      LifecycleUtil.activate(element);
    }

    return element;
  }

  @Override
  protected void doDeactivate() throws Exception
  {
    List<Object> products;
    synchronized (elements)
    {
      products = new ArrayList<>(elements.values());
      // Clearing first means each product's DEACTIVATED listener finds nothing to remove, and
      // products are deactivated without holding the lock.
      elements.clear();
    }

    for (Object product : products)
    {
      // The returned failure is ignored, so one failing product does not stop the rest.
      LifecycleUtil.deactivate(product);
    }

    super.doDeactivate();
  }
}

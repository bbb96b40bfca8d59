package org.eclipse.net4j.util.container;

import java.util.ServiceLoader;

import org.eclipse.net4j.util.factory.IFactory;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;

/**
 * Static helpers for {@link IManagedContainer managed containers}.
 */
public final class ContainerUtil
{
  private ContainerUtil()
  {
  }

  /**
   * @return a new, active container with a new instance of every {@link IFactory} that a
   *         <code>META-INF/services</code> file names.
   */
  public static IManagedContainer createInitializedContainer()
  {
    IManagedContainer container = new ManagedContainer();
    ServiceLoader.load(IFactory.class).forEach(container::registerFactory);
    LifecycleUtil.activate(container);
    return container;
  }
}

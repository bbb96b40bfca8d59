package org.eclipse.net4j.util.container;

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
   * @return a new, active container.
   */
  public static IManagedContainer createInitializedContainer()
  {
    IManagedContainer container = new ManagedContainer();
    LifecycleUtil.activate(container);
    return container;
  }
}

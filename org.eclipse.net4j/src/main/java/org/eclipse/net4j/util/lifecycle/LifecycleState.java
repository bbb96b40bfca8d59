package org.eclipse.net4j.util.lifecycle;

/**
 * The states of an {@link ILifecycle}.
 */
public enum LifecycleState
{
  INACTIVE, ACTIVATING, ACTIVE, DEACTIVATING
}

/*
 * Keeps a lazily created Properties bag per DDL element; the getter is synchronized, so concurrent
 * first calls still create one shared instance, and later callers see the same mutable object.
 */
package org.eclipse.net4j.internal.db.ddl;

import java.io.Serializable;
import java.util.Properties;

import org.eclipse.net4j.spi.db.ddl.InternalDBElement;
import org.eclipse.net4j.util.event.Notifier;

/**
 * Base class for DDL elements.
 *
 */
public abstract class DBElement extends Notifier implements InternalDBElement, Serializable
{
  private static final long serialVersionUID = 1L;

  private Properties properties;

  @Override
  public final synchronized Properties getProperties()
  {
    if (properties == null)
    {
      properties = new Properties();
    }

    return properties;
  }
}

package org.eclipse.net4j.spi.db.ddl;

import java.util.Properties;

/**
 * A DDL element that carries properties.
 */
public interface InternalDBElement
{
  public Properties getProperties();
}

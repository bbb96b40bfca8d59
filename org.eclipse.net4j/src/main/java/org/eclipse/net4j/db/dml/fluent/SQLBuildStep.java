/*
 * Final step of each fluent chain; compile calls build, then compiles the resulting template for
 * the given adapter.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.dml.SQLStatement;
import org.eclipse.net4j.db.dml.SQLTemplate;

public interface SQLBuildStep
{
  SQLTemplate build();

  default SQLStatement compile(IDBAdapter adapter)
  {
    return build().compile(adapter);
  }
}

/*
 * Declares a schema-level delta that holds table deltas keyed by name, lists them sorted by name,
 * and can apply itself to a given schema.
 */
package org.eclipse.net4j.db.ddl.delta;

import java.util.Map;

import org.eclipse.net4j.db.ddl.IDBSchema;

/**
 * A delta for {@link IDBSchema} elements.
 *
 * @apiviz.exclude
 */
public interface IDBSchemaDelta extends IDBDelta
{
  public int getTableDeltaCount();

  public IDBTableDelta getTableDelta(String name);

  public Map<String, IDBTableDelta> getTableDeltas();

  public IDBTableDelta[] getTableDeltasSortedByName();

  @Override
  public IDBSchema getSchemaElement(IDBSchema schema);

  public void applyTo(IDBSchema schema);
}

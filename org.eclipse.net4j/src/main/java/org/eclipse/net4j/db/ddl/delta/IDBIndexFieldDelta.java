package org.eclipse.net4j.db.ddl.delta;

import org.eclipse.net4j.db.ddl.IDBIndexField;
import org.eclipse.net4j.db.ddl.IDBSchema;

/**
 * An {@link IDBDeltaWithPosition} for a particular {@link IDBIndexField}.
 *
 * @apiviz.exclude
 */
public interface IDBIndexFieldDelta extends IDBDeltaWithPosition
{
  @Override
  public IDBIndexDelta getParent();

  @Override
  public IDBIndexField getSchemaElement(IDBSchema schema);
}

/*
 * Declares a positioned delta for one field, whose parent is a table delta, plus string names for
 * its type, precision, scale and not-null properties.
 */
package org.eclipse.net4j.db.ddl.delta;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBSchema;

/**
 * An {@link IDBDeltaWithPosition} for a particular {@link IDBField}.
 *
 * @apiviz.exclude
 */
public interface IDBFieldDelta extends IDBDeltaWithPosition
{
  String TYPE_PROPERTY = "type";

  String PRECISION_PROPERTY = "precision";

  String SCALE_PROPERTY = "scale";

  String NOT_NULL_PROPERTY = "notNull";

  @Override
  public IDBTableDelta getParent();

  @Override
  public IDBField getSchemaElement(IDBSchema schema);
}

/*
 * Starts an INSERT in one of three forms: explicit columns then values, values alone, or
 * field-by-field set assignments.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.dml.SQLExpression;

public interface SQLInsertStartStep
{
  SQLInsertColumnsStep columns(IDBField first, IDBField... others);

  SQLInsertValuesStep values(SQLExpression first, SQLExpression... others);

  SQLInsertAssignmentStep set(IDBField field);
}

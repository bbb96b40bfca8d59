/*
 * UPDATE with at least one assignment. More assignments or a WHERE filter may follow, or it can be
 * built as it is.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;

public interface SQLUpdateSetStep extends SQLBuildStep
{
  SQLUpdateAssignmentStep set(IDBField field);

  SQLComparisonStep<SQLUpdateWhereStep> where(SQLExpression left);

  SQLUpdateWhereStep where(SQLCondition condition);
}

/*
 * After the target columns are named, the rows come either from a values list or from a
 * sub-select.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLSubSelect;

public interface SQLInsertColumnsStep
{
  SQLInsertValuesStep values(SQLExpression first, SQLExpression... others);

  SQLBuildStep select(SQLSubSelect subSelect);
}

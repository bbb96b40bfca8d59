/*
 * After the DELETE target, where starts a filter; it is optional because the step can already
 * build.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;

public interface SQLDeleteStep extends SQLBuildStep
{
  SQLComparisonStep<SQLDeleteWhereStep> where(SQLExpression left);

  SQLDeleteWhereStep where(SQLCondition condition);
}

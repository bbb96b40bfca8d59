/*
 * HAVING filter that can grow with AND/OR, be ordered, or be built. Unlike WHERE, it cannot lead
 * back to grouping.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLOrderItem;

public interface SQLSelectHavingStep extends SQLSelectBuildStep, SQLConditionStep<SQLSelectHavingStep>
{
  SQLSelectOrderByStep orderBy(SQLOrderItem first, SQLOrderItem... others);

  SQLSelectOrderByStep orderByDesc(SQLExpression expression);
}

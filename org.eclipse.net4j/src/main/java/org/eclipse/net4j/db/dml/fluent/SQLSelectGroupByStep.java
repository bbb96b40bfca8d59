/*
 * After GROUP BY, a SELECT may add a HAVING filter, either as a left expression plus a comparison
 * or as a whole condition. It may also add ordering or be built directly.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLOrderItem;

public interface SQLSelectGroupByStep extends SQLSelectBuildStep
{
  SQLComparisonStep<SQLSelectHavingStep> having(SQLExpression left);

  SQLSelectHavingStep having(SQLCondition condition);

  SQLSelectOrderByStep orderBy(SQLOrderItem first, SQLOrderItem... others);

  SQLSelectOrderByStep orderByDesc(SQLExpression expression);
}

/*
 * Filtered SELECT whose condition can grow through AND/OR. It can then go on to GROUP BY or ORDER
 * BY, or be built.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLOrderItem;

public interface SQLSelectWhereStep extends SQLSelectBuildStep, SQLConditionStep<SQLSelectWhereStep>
{
  SQLSelectGroupByStep groupBy(SQLExpression first, SQLExpression... others);

  SQLSelectOrderByStep orderBy(SQLOrderItem first, SQLOrderItem... others);

  SQLSelectOrderByStep orderByDesc(SQLExpression expression);
}

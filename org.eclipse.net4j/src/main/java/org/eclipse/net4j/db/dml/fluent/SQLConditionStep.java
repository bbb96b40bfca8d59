/*
 * Extends a condition with AND or OR, either from a left expression plus a comparison, or from a
 * ready condition.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;

public interface SQLConditionStep<NEXT>
{
  SQLComparisonStep<NEXT> and(SQLExpression left);

  SQLComparisonStep<NEXT> or(SQLExpression left);

  NEXT and(SQLCondition right);

  NEXT or(SQLCondition right);
}

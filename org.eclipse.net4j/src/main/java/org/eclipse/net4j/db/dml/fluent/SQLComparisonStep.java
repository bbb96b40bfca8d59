/*
 * Completes a comparison whose left side is already given. Each operator returns the NEXT step
 * chosen by the caller, so the same interface serves WHERE, HAVING, ON and AND/OR chains.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLSubSelect;

public interface SQLComparisonStep<NEXT>
{
  NEXT eq(SQLExpression right);

  NEXT ne(SQLExpression right);

  NEXT lt(SQLExpression right);

  NEXT le(SQLExpression right);

  NEXT gt(SQLExpression right);

  NEXT ge(SQLExpression right);

  NEXT like(SQLExpression pattern);

  NEXT between(SQLExpression lower, SQLExpression upper);

  NEXT in(SQLSubSelect subSelect);

  NEXT in(SQLExpression first, SQLExpression... others);

  NEXT in(Iterable<? extends SQLExpression> expressions);

  /**
   * Opens an IN list filled item by item; SQLInStep.end then returns the same NEXT step.
   */
  SQLInStep<NEXT> in();

  NEXT isNull();

  NEXT isNotNull();
}

/*
 * Collects IN-list items one by one; end returns to the step that opened the list.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLExpression;

public interface SQLInStep<NEXT>
{
  SQLInStep<NEXT> add(SQLExpression expression);

  SQLInStep<NEXT> addAll(Iterable<? extends SQLExpression> expressions);

  NEXT end();
}

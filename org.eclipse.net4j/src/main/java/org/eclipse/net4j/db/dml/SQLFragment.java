/*
 * Raw fragment turned into an expression or condition through the SQL factories.
 */
package org.eclipse.net4j.db.dml;

public interface SQLFragment
{
  default SQLExpression expression()
  {
    return SQL.expression(this);
  }

  default SQLCondition condition()
  {
    return SQL.condition(this);
  }
}

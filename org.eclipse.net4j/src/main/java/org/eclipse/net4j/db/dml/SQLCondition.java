/*
 * Boolean expression whose default and, or and not delegate to the SQL factories with this as the
 * left operand.
 */
package org.eclipse.net4j.db.dml;

public interface SQLCondition extends SQLExpression
{
  default SQLCondition and(SQLCondition other)
  {
    return SQL.and(this, other);
  }

  default SQLCondition or(SQLCondition other)
  {
    return SQL.or(this, other);
  }

  default SQLCondition not()
  {
    return SQL.not(this);
  }
}

/*
 * Value expression usable as select or order item; as(alias) delegates to SQL.as.
 */
package org.eclipse.net4j.db.dml;

public interface SQLExpression extends SQLSelectItem, SQLOrderItem
{
  default SQLSelectItem as(String alias)
  {
    return SQL.as(this, alias);
  }
}

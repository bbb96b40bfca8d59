/*
 * Final SELECT stage. thenBy and thenByDesc add further sort keys, and otherwise only building
 * remains.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLOrderItem;

public interface SQLSelectOrderByStep extends SQLSelectBuildStep
{
  SQLSelectOrderByStep thenBy(SQLOrderItem item);

  SQLSelectOrderByStep thenByDesc(SQLExpression expression);
}

/*
 * A pending join needs its ON condition before the chain can go on to more sources.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;

public interface SQLSelectJoinStep
{
  SQLComparisonStep<SQLSelectJoinedStep> on(SQLExpression left);

  SQLSelectJoinedStep on(SQLCondition condition);
}

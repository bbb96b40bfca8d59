/*
 * Gives the new value for the field chosen by set.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLExpression;

public interface SQLUpdateAssignmentStep
{
  SQLUpdateSetStep to(SQLExpression value);
}

/*
 * Starts an UPDATE; at least one set assignment is needed before it can be built.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.ddl.IDBField;

public interface SQLUpdateStartStep
{
  SQLUpdateAssignmentStep set(IDBField field);
}

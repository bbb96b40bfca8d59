/*
 * A set-style INSERT that can be built; set adds another field assignment.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.ddl.IDBField;

public interface SQLInsertSetStep extends SQLBuildStep
{
  SQLInsertAssignmentStep set(IDBField field);
}

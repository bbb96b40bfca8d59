/*
 * Expression for one column plus its table ref, null when built by SQL.column.
 */
package org.eclipse.net4j.db.dml;

import org.eclipse.net4j.db.ddl.IDBField;

public interface SQLColumnRef extends SQLExpression
{
  IDBField getColumn();

  SQLTableRef getTableRef();
}

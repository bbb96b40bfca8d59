/*
 * Table plus an alias that may be null; column yields refs qualified by it.
 */
package org.eclipse.net4j.db.dml;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;

public interface SQLTableRef
{
  IDBTable getTable();

  String getAlias();

  SQLColumnRef column(IDBField column);
}

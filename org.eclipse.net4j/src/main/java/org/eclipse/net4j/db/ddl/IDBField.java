package org.eclipse.net4j.db.ddl;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.dml.SQLColumnRef;
import org.eclipse.net4j.db.dml.SQLTableRef;

/**
 * A column of an {@link IDBTable}; in SQL it refers to itself, unqualified.
 */
public interface IDBField extends SQLColumnRef
{
  public IDBTable getTable();

  public String getName();

  public DBType getType();

  public boolean isNotNull();

  @Override
  public default IDBField getColumn()
  {
    return this;
  }

  @Override
  public default SQLTableRef getTableRef()
  {
    return null;
  }
}

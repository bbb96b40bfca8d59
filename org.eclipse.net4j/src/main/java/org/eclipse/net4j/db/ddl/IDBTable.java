package org.eclipse.net4j.db.ddl;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.dml.SQL;
import org.eclipse.net4j.db.dml.SQLTableRef;

/**
 * A table of an {@link IDBSchema} with its {@link IDBField fields} in the order they were added.
 */
public interface IDBTable
{
  public IDBSchema getSchema();

  public String getName();

  public IDBField addField(String name, DBType type);

  public IDBField addField(String name, DBType type, boolean notNull);

  public IDBField[] getFields();

  public int getFieldCount();

  public default SQLTableRef as(String alias)
  {
    return SQL.as(this, alias);
  }

  /**
   * Supplies a table when it is needed.
   */
  @FunctionalInterface
  public interface Provider
  {
    public IDBTable getTable();
  }
}

/*
 * Holds a column's name, SQL type, not-null flag and owning table in final fields; DBTable creates
 * it in addField and keeps it in field order.
 */
package org.eclipse.net4j.internal.db.ddl;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;

/**
 * A field of a table.
 */
public class DBField extends DBElement implements IDBField
{
  private static final long serialVersionUID = 1L;

  private final IDBTable table;

  private final String name;

  private final DBType type;

  private final boolean notNull;

  /**
   * The table is not told about the field here; DBTable.addField appends it after constructing it.
   */
  public DBField(IDBTable table, String name, DBType type, boolean notNull)
  {
    this.table = table;
    this.name = name;
    this.type = type;
    this.notNull = notNull;
  }

  @Override
  public IDBTable getTable()
  {
    return table;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public DBType getType()
  {
    return type;
  }

  @Override
  public boolean isNotNull()
  {
    return notNull;
  }
}

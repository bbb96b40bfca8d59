/*
 * Keeps a table's fields in an ordered list that addField appends to and getFields copies out.
 * Each field points back at this table, and through it at the schema.
 */
package org.eclipse.net4j.internal.db.ddl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBSchema;
import org.eclipse.net4j.db.ddl.IDBTable;

/**
 * A table with its fields in the order they were added.
 */
public class DBTable extends DBElement implements IDBTable
{
  private static final long serialVersionUID = 1L;

  private final IDBSchema schema;

  private final String name;

  private final List<IDBField> fields = new ArrayList<>();

  public DBTable(IDBSchema schema, String name)
  {
    this.schema = schema;
    this.name = name;
  }

  @Override
  public IDBSchema getSchema()
  {
    return schema;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public IDBField addField(String name, DBType type)
  {
    // Fields are nullable unless added through the three-argument overload.
    return addField(name, type, false);
  }

  @Override
  public IDBField addField(String name, DBType type, boolean notNull)
  {
    // Names are not checked, so a duplicate name adds a second field.
    IDBField field = new DBField(this, name, type, notNull);
    fields.add(field);
    return field;
  }

  @Override
  public IDBField[] getFields()
  {
    // Returns a new array, so callers changing it do not change the table's list.
    return fields.toArray(new IDBField[fields.size()]);
  }

  @Override
  public int getFieldCount()
  {
    return fields.size();
  }
}

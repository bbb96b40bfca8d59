/*
 * A named schema with a flag that says whether SQL qualifies its table names;
 * DBAdapter.quoteTableName reads that flag.
 */
package org.eclipse.net4j.internal.db.ddl;

import org.eclipse.net4j.db.ddl.IDBSchema;
import org.eclipse.net4j.db.ddl.IDBTable;

/**
 * A schema; its tables know it, it does not keep them.
 */
public class DBSchema extends DBElement implements IDBSchema
{
  private static final long serialVersionUID = 1L;

  private final String name;

  private final boolean qualifiedTableNames;

  public DBSchema(String name, boolean qualifiedTableNames)
  {
    this.name = name;
    this.qualifiedTableNames = qualifiedTableNames;
  }

  @Override
  public String getName()
  {
    return name;
  }

  @Override
  public boolean isQualifiedTableNames()
  {
    return qualifiedTableNames;
  }

  @Override
  public IDBTable addTable(String name)
  {
    // Each call creates a new table, even for a name already used, and the schema keeps no
    // reference to it.
    return new DBTable(this, name);
  }
}

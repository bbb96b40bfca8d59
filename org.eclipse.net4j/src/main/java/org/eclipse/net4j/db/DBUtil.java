package org.eclipse.net4j.db;

import org.eclipse.net4j.db.ddl.IDBSchema;
import org.eclipse.net4j.internal.db.DBDatabase;
import org.eclipse.net4j.internal.db.ddl.DBSchema;

/**
 * Creates schemas and opens databases.
 */
public final class DBUtil
{
  /**
   * If <code>true</code>, adapters leave identifiers unquoted.
   */
  public static boolean DISABLE_QUOTED_NAMES;

  private DBUtil()
  {
  }

  public static IDBSchema createSchema(String name)
  {
    return createSchema(name, false, false);
  }

  /**
   * @param qualifiedTableNames whether table names are qualified by the schema name in SQL.
   */
  public static IDBSchema createSchema(String name, boolean readOnly, boolean qualifiedTableNames)
  {
    return new DBSchema(name, qualifiedTableNames);
  }

  public static IDBDatabase openDatabase(IDBAdapter adapter, IDBConnectionProvider connectionProvider, String schemaName)
  {
    return new DBDatabase(connectionProvider, schemaName);
  }
}

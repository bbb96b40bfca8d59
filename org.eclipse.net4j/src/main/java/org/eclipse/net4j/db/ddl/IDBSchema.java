package org.eclipse.net4j.db.ddl;

/**
 * A named set of {@link IDBTable tables}.
 */
public interface IDBSchema
{
  public String getName();

  /**
   * Tells whether SQL qualifies this schema's table names by the schema name.
   */
  public boolean isQualifiedTableNames();

  public IDBTable addTable(String name);
}

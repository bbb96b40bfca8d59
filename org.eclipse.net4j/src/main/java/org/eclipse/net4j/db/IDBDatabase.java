package org.eclipse.net4j.db;

import java.sql.SQLException;

/**
 * A database reached through an {@link IDBAdapter} and an {@link IDBConnectionProvider}.
 */
public interface IDBDatabase
{
  public IDBConnection getConnection() throws SQLException;

  /**
   * Closes the connections that {@link #getConnection()} returned.
   */
  public void close() throws SQLException;
}

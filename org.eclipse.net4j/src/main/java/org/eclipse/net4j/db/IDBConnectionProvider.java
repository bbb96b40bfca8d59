/*
 * Supplies JDBC connections, for example by delegating to a DataSource.
 */
package org.eclipse.net4j.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Opens JDBC connections.
 */
@FunctionalInterface
public interface IDBConnectionProvider
{
  public Connection getConnection() throws SQLException;
}

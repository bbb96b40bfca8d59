/*
 * Hands out connections from a provider, each switched to the configured schema and wrapped as an
 * IDBConnection. It remembers the raw connections so that close can shut them all.
 */
package org.eclipse.net4j.internal.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.net4j.db.IDBConnection;
import org.eclipse.net4j.db.IDBConnectionProvider;
import org.eclipse.net4j.db.IDBDatabase;

/**
 * A database whose connections come from a provider and work in one schema.
 */
public class DBDatabase implements IDBDatabase
{
  private final IDBConnectionProvider connectionProvider;

  private final String schemaName;

  private final List<Connection> connections = new ArrayList<>();

  public DBDatabase(IDBConnectionProvider connectionProvider, String schemaName)
  {
    this.connectionProvider = connectionProvider;
    this.schemaName = schemaName;
  }

  @Override
  public synchronized IDBConnection getConnection() throws SQLException
  {
    Connection connection = connectionProvider.getConnection();
    // The connection is recorded before setSchema, so it is still closed by close if setSchema
    // throws.
    connections.add(connection);
    connection.setSchema(schemaName);
    return DBConnection.wrap(connection);
  }

  @Override
  public synchronized void close() throws SQLException
  {
    for (Connection connection : connections)
    {
      connection.close();
    }

    // Clearing means a later close does not close these connections again.
    connections.clear();
  }
}

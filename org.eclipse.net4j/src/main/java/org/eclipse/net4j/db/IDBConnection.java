/*
 * Extends a JDBC connection with statement preparation that also takes a reuse probability hint.
 */
package org.eclipse.net4j.db;

import java.sql.Connection;

import org.eclipse.net4j.db.IDBPreparedStatement.ReuseProbability;

/**
 * A JDBC {@link Connection} of an {@link IDBDatabase}.
 */
public interface IDBConnection extends Connection
{
  /**
   * DBConnection prepares this from the SQL alone; the hint's value does not change the statement.
   */
  public IDBPreparedStatement prepareStatement(String sql, ReuseProbability reuseProbability);

  public IDBPreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
      ReuseProbability reuseProbability);
}

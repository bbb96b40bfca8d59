package org.eclipse.net4j.db;

import java.sql.PreparedStatement;

/**
 * A {@link PreparedStatement} handed out by an {@link IDBConnection}.
 */
public interface IDBPreparedStatement extends PreparedStatement
{
  /**
   * How likely a statement is to be prepared again.
   */
  public enum ReuseProbability
  {
    HIGH, MEDIUM, LOW
  }
}

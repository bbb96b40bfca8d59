/*
 * Callback that sets a default value at a given JDBC index of a prepared statement.
 */
package org.eclipse.net4j.db.dml;

import java.sql.PreparedStatement;
import java.sql.SQLException;

@FunctionalInterface
public interface SQLDefaultSetter
{
  public void setDefaultValue(PreparedStatement stmt, int jdbcIndex) throws SQLException;
}

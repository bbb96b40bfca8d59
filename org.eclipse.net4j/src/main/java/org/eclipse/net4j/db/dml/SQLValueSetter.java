/*
 * Callback that writes one Java value into a prepared statement at a given JDBC index.
 */
package org.eclipse.net4j.db.dml;

import java.sql.PreparedStatement;
import java.sql.SQLException;

@FunctionalInterface
public interface SQLValueSetter<JAVA>
{
  public void setValue(PreparedStatement stmt, int jdbcIndex, JAVA value) throws SQLException;
}

/*
 * Describes a compiled statement: the SQL text, its parameters in order, and ways to prepare and
 * bind it. prepare has two overloads, the longer one also taking a result set type and
 * concurrency. Values can be bound in bulk, through a fluent SQLParameterBinder, or one at a time,
 * where each single binder addresses its parameter either by index or by SQLParameter object.
 */
package org.eclipse.net4j.db.dml;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Function;

import org.eclipse.net4j.db.IDBConnection;
import org.eclipse.net4j.db.IDBPreparedStatement;

public interface SQLStatement
{
  public String getSQL();

  public int getParameterCount();

  public SQLParameter getParameter(int index);

  public List<SQLParameter> getParameters();

  public IDBPreparedStatement prepare(IDBConnection connection,
      IDBPreparedStatement.ReuseProbability reuseProbability) throws SQLException;

  public IDBPreparedStatement prepare(IDBConnection connection,
      int resultSetType, int resultSetConcurrency,
      IDBPreparedStatement.ReuseProbability reuseProbability) throws SQLException;

  public SQLParameterBinder binder(PreparedStatement pstmt);

  /**
   * Unlike binder, takes an explicit JDBC index to start from.
   */
  public SQLParameterBinder binderFrom(PreparedStatement pstmt, int jdbcIndex);

  public int bind(PreparedStatement pstmt, Object... values) throws SQLException;

  public int bindFrom(PreparedStatement pstmt, int jdbcIndex, Object... values) throws SQLException;

  public int bindAll(PreparedStatement pstmt, Object... values) throws SQLException;

  public void bindParameter(PreparedStatement pstmt, int index, Object value) throws SQLException;

  public void bindParameter(PreparedStatement pstmt, SQLParameter parameter, Object value) throws SQLException;

  /**
   * Instead of a value, the setter gets the statement and index and writes the default itself.
   */
  public void bindDefault(PreparedStatement pstmt, int index, SQLDefaultSetter setter) throws SQLException;

  public void bindDefault(PreparedStatement pstmt, SQLParameter parameter, SQLDefaultSetter setter) throws SQLException;

  /**
   * The setter and converter variants take the same kinds of callback as the SQL.param overloads.
   */
  public <JAVA> void bindParameter(PreparedStatement pstmt, int index, JAVA value, SQLValueSetter<? super JAVA> setter)
      throws SQLException;

  public <JAVA> void bindParameter(PreparedStatement pstmt, SQLParameter parameter, JAVA value,
      SQLValueSetter<? super JAVA> setter) throws SQLException;

  public <JAVA, JDBC> void bindParameter(PreparedStatement pstmt, int index, JAVA value,
      Function<JAVA, JDBC> converter) throws SQLException;

  public <JAVA, JDBC> void bindParameter(PreparedStatement pstmt, SQLParameter parameter, JAVA value,
      Function<JAVA, JDBC> converter) throws SQLException;
}

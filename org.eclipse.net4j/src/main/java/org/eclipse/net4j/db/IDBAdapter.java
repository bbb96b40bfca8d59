package org.eclipse.net4j.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.eclipse.net4j.db.ddl.IDBTable;

/**
 * The dialect of a database product: identifier quoting, literal validation and parameter binding.
 */
public interface IDBAdapter
{
  public String quoteIdentifier(String identifier);

  /**
   * Returns the quoted table name, qualified by its quoted schema name if the schema asks for that.
   */
  public String quoteTableName(IDBTable table);

  /**
   * Throws an {@link IllegalArgumentException} if the literal, which may be <code>null</code>, cannot be rendered for
   * this database.
   */
  public void validateSQLLiteral(Object literal);

  /**
   * Tells whether a value whose {@link DBType} is unknown is bound by its Java type rather than by setObject.
   */
  public boolean useJavaTypeForUnknownParameterType();

  /**
   * Binds a value, which may be <code>null</code>, of a type that may be <code>null</code> if unknown.
   */
  public void bindParameter(PreparedStatement stmt, int parameterIndex, DBType type, Object value) throws SQLException;

  public IDBConnectionProvider createConnectionProvider(DataSource dataSource);
}

/*
 * Implements IDBAdapter by passing each of this class's methods, with unchanged arguments, to the
 * adapter given at construction and returning its result, so a subclass can override one method
 * and inherit the rest.
 */
package org.eclipse.net4j.spi.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.IDBConnectionProvider;
import org.eclipse.net4j.db.ddl.IDBTable;

/**
 * An adapter that forwards every call to another adapter; subclasses override what they change.
 */
public class DelegatingDBAdapter implements IDBAdapter
{
  /**
   * Set once by the constructor and never checked for null, so with a null delegate every
   * forwarded call throws NullPointerException.
   */
  private final IDBAdapter delegate;

  public DelegatingDBAdapter(IDBAdapter delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public String quoteIdentifier(String identifier)
  {
    return delegate.quoteIdentifier(identifier);
  }

  @Override
  public String quoteTableName(IDBTable table)
  {
    return delegate.quoteTableName(table);
  }

  @Override
  public void validateSQLLiteral(Object literal)
  {
    delegate.validateSQLLiteral(literal);
  }

  @Override
  public boolean useJavaTypeForUnknownParameterType()
  {
    return delegate.useJavaTypeForUnknownParameterType();
  }

  @Override
  public void bindParameter(PreparedStatement stmt, int parameterIndex, DBType type, Object value) throws SQLException
  {
    // An SQLException from the delegate reaches the caller unchanged.
    delegate.bindParameter(stmt, parameterIndex, type, value);
  }

  @Override
  public IDBConnectionProvider createConnectionProvider(DataSource dataSource)
  {
    return delegate.createConnectionProvider(dataSource);
  }
}

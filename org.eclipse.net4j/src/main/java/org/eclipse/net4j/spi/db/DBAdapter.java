package org.eclipse.net4j.spi.db;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.DBUtil;
import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.IDBConnectionProvider;
import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBSchema;
import org.eclipse.net4j.db.ddl.IDBTable;

/**
 * Base class of adapters: ANSI double-quoted identifiers and binding by {@link DBType}, with hooks for subclasses.
 */
public abstract class DBAdapter implements IDBAdapter
{
  /**
   * Returns the character sequence that encloses a quoted identifier.
   */
  protected String getIdentifierQuote()
  {
    return "\"";
  }

  @Override
  public String quoteIdentifier(String identifier)
  {
    if (DBUtil.DISABLE_QUOTED_NAMES)
    {
      return identifier;
    }

    String quote = getIdentifierQuote();
    return quote + identifier.replace(quote, quote + quote) + quote;
  }

  @Override
  public String quoteTableName(IDBTable table)
  {
    IDBSchema schema = table.getSchema();
    String name = quoteIdentifier(table.getName());
    return schema.isQualifiedTableNames() ? quoteIdentifier(schema.getName()) + "." + name : name;
  }

  @Override
  public void validateSQLLiteral(Object literal)
  {
  }

  /**
   * Returns the SQL that renames the field, whose name was the old name, in its table.
   */
  public String sqlRenameField(IDBField field, String oldName)
  {
    return "ALTER TABLE " + quoteTableName(field.getTable()) + " ALTER COLUMN " + quoteIdentifier(oldName) + " RENAME TO "
        + quoteIdentifier(field.getName());
  }

  @Override
  public boolean useJavaTypeForUnknownParameterType()
  {
    return false;
  }

  public int getJDBCTypeForNull(DBType type)
  {
    return JDBCType.valueOf(type.name()).getVendorTypeNumber();
  }

  /**
   * Binds null by {@link #bindParameterNull(PreparedStatement, int, DBType) type} if the type is known; a value whose
   * Java type fits the known type, or any value if the type is unknown and
   * {@link #useJavaTypeForUnknownParameterType()}, with the setter of its Java type; anything else with setObject.
   */
  @Override
  public void bindParameter(PreparedStatement stmt, int parameterIndex, DBType type, Object value) throws SQLException
  {
    if (value == null && type != null)
    {
      bindParameterNull(stmt, parameterIndex, type);
    }
    else if (value == null || (type == null ? !useJavaTypeForUnknownParameterType() : !type.getJavaType().isInstance(value)))
    {
      bindParameterObject(stmt, parameterIndex, value);
    }
    else if (value instanceof Boolean)
    {
      bindParameterBoolean(stmt, parameterIndex, (Boolean)value);
    }
    else if (value instanceof Integer)
    {
      bindParameterInt(stmt, parameterIndex, (Integer)value);
    }
    else if (value instanceof Byte)
    {
      stmt.setByte(parameterIndex, (Byte)value);
    }
    else if (value instanceof Short)
    {
      stmt.setShort(parameterIndex, (Short)value);
    }
    else if (value instanceof Long)
    {
      stmt.setLong(parameterIndex, (Long)value);
    }
    else if (value instanceof Float)
    {
      stmt.setFloat(parameterIndex, (Float)value);
    }
    else if (value instanceof Double)
    {
      stmt.setDouble(parameterIndex, (Double)value);
    }
    else if (value instanceof BigDecimal)
    {
      stmt.setBigDecimal(parameterIndex, (BigDecimal)value);
    }
    else if (value instanceof String)
    {
      stmt.setString(parameterIndex, (String)value);
    }
    else if (value instanceof byte[])
    {
      stmt.setBytes(parameterIndex, (byte[])value);
    }
    else
    {
      bindParameterObject(stmt, parameterIndex, value);
    }
  }

  protected void bindParameterBoolean(PreparedStatement stmt, int parameterIndex, boolean x) throws SQLException
  {
    stmt.setBoolean(parameterIndex, x);
  }

  protected void bindParameterInt(PreparedStatement stmt, int parameterIndex, int x) throws SQLException
  {
    stmt.setInt(parameterIndex, x);
  }

  protected void bindParameterObject(PreparedStatement stmt, int parameterIndex, Object x) throws SQLException
  {
    stmt.setObject(parameterIndex, x);
  }

  protected void bindParameterNull(PreparedStatement stmt, int parameterIndex, DBType type) throws SQLException
  {
    stmt.setNull(parameterIndex, getJDBCTypeForNull(type));
  }

  @Override
  public IDBConnectionProvider createConnectionProvider(DataSource dataSource)
  {
    return dataSource::getConnection;
  }
}

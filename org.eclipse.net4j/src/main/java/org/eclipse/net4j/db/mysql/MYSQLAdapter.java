package org.eclipse.net4j.db.mysql;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.spi.db.DBAdapter;

/**
 * The adapter for MySQL: backtick-quoted identifiers.
 */
public class MYSQLAdapter extends DBAdapter
{
  @Override
  protected String getIdentifierQuote()
  {
    return "`";
  }

  /**
   * MySQL reads a backslash in a string literal as an escape, so such a value must be a parameter.
   */
  @Override
  public void validateSQLLiteral(Object literal)
  {
    if ((literal instanceof String || literal instanceof Character) && String.valueOf(literal).indexOf('\\') >= 0)
    {
      throw new IllegalArgumentException("MySQL string literals cannot contain a backslash; use a parameter");
    }
  }

  /**
   * MySQL renames a column by redefining it.
   */
  @Override
  public String sqlRenameField(IDBField field, String oldName)
  {
    return "ALTER TABLE " + quoteTableName(field.getTable()) + " CHANGE COLUMN " + quoteIdentifier(oldName) + " "
        + quoteIdentifier(field.getName()) + " " + field.getType() + (field.isNotNull() ? " NOT NULL" : "");
  }
}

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
   * MySQL renames a column by redefining it.
   */
  @Override
  public String sqlRenameField(IDBField field, String oldName)
  {
    return "ALTER TABLE " + quoteTableName(field.getTable()) + " CHANGE COLUMN " + quoteIdentifier(oldName) + " "
        + quoteIdentifier(field.getName()) + " " + field.getType() + (field.isNotNull() ? " NOT NULL" : "");
  }
}

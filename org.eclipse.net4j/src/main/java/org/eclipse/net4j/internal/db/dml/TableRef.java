package org.eclipse.net4j.internal.db.dml;

import java.util.Objects;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQLColumnRef;
import org.eclipse.net4j.db.dml.SQLTableRef;

/**
 * A table with an optional alias, which builds column references bound to itself.
 */
public final class TableRef implements SQLTableRef
{
  private final IDBTable table;

  private final String alias;

  public TableRef(IDBTable table, String alias)
  {
    // The table is required, but a null alias is allowed and means the reference is unaliased.
    this.table = Objects.requireNonNull(table, "table");
    this.alias = alias;
  }

  @Override
  public IDBTable getTable()
  {
    return table;
  }

  @Override
  public String getAlias()
  {
    return alias;
  }

  /**
   * Rejects a null field and returns a new Column on every call.
   */
  @Override
  public SQLColumnRef column(IDBField column)
  {
    return new Expression.Column(Objects.requireNonNull(column, "column"), this);
  }

  @Override
  public String toString()
  {
    // Renders as "TABLE AS alias", or just the table name when there is no alias.
    return alias == null ? table.getName() : table.getName() + " AS " + alias;
  }
}

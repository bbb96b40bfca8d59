/*
 * Adds more source tables to a SELECT. Through SQLSelectSourceStep it then leads to joins, WHERE,
 * GROUP BY and ORDER BY.
 */
package org.eclipse.net4j.db.dml.fluent;

import java.util.Objects;

import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQLTableRef;

public interface SQLSelectFromStep extends SQLSelectSourceStep
{
  SQLSelectFromStep from(IDBTable first, IDBTable... others);

  /**
   * Resolves each provider to its table and then calls the table overload. A null provider or a
   * null table throws NullPointerException.
   */
  default SQLSelectFromStep from(IDBTable.Provider first, IDBTable.Provider... others)
  {
    Objects.requireNonNull(first, "first");
    Objects.requireNonNull(others, "others");

    IDBTable[] tables = new IDBTable[others.length + 1];
    tables[0] = Objects.requireNonNull(first.getTable(), "table");

    for (int i = 0; i < others.length; i++)
    {
      tables[i + 1] = Objects.requireNonNull(Objects.requireNonNull(others[i], "provider").getTable(), "table");
    }

    // Splits the tables back into first and rest to fit the varargs signature. For example, three
    // providers give tables[0] plus a two-element remaining array.
    IDBTable[] remaining = new IDBTable[tables.length - 1];
    System.arraycopy(tables, 1, remaining, 0, remaining.length);
    return from(tables[0], remaining);
  }

  SQLSelectFromStep from(SQLTableRef first, SQLTableRef... others);
}

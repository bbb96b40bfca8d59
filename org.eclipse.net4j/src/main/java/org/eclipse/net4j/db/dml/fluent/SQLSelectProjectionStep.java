/*
 * SELECT stage after the projection. distinct keeps the same step so it can come before from, and
 * from supplies the first source tables, which leads to SQLSelectFromStep.
 */
package org.eclipse.net4j.db.dml.fluent;

import java.util.Objects;

import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQLTableRef;

public interface SQLSelectProjectionStep
{
  SQLSelectProjectionStep distinct();

  SQLSelectFromStep from(IDBTable first, IDBTable... others);

  /**
   * Uses the same provider checks as SQLSelectFromStep: each provider must be non-null and return
   * a non-null table, otherwise NullPointerException is thrown.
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

    // remaining has others.length entries, so it is empty when only first was given.
    IDBTable[] remaining = new IDBTable[tables.length - 1];
    System.arraycopy(tables, 1, remaining, 0, remaining.length);
    return from(tables[0], remaining);
  }

  SQLSelectFromStep from(SQLTableRef first, SQLTableRef... others);
}

/*
 * Shared stage once a SELECT has a source, reached after FROM and after each completed join. From
 * here the chain can add inner or left joins, which must be closed with ON, or move on to WHERE,
 * GROUP BY or ORDER BY, or build.
 */
package org.eclipse.net4j.db.dml.fluent;

import java.util.Objects;

import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLOrderItem;
import org.eclipse.net4j.db.dml.SQLTableRef;

public interface SQLSelectSourceStep extends SQLSelectBuildStep
{
  SQLSelectJoinStep join(IDBTable table);

  /**
   * Resolves the provider at once, so a null provider, or one that returns no table, fails here
   * with NullPointerException.
   */
  default SQLSelectJoinStep join(IDBTable.Provider provider)
  {
    return join(Objects.requireNonNull(Objects.requireNonNull(provider, "provider").getTable(), "table"));
  }

  SQLSelectJoinStep join(SQLTableRef table);

  SQLSelectJoinStep leftJoin(IDBTable table);

  /**
   * Same checks as join(IDBTable.Provider), but for a left join.
   */
  default SQLSelectJoinStep leftJoin(IDBTable.Provider provider)
  {
    return leftJoin(Objects.requireNonNull(Objects.requireNonNull(provider, "provider").getTable(), "table"));
  }

  SQLSelectJoinStep leftJoin(SQLTableRef table);

  SQLComparisonStep<SQLSelectWhereStep> where(SQLExpression left);

  SQLSelectWhereStep where(SQLCondition condition);

  SQLSelectGroupByStep groupBy(SQLExpression first, SQLExpression... others);

  SQLSelectOrderByStep orderBy(SQLOrderItem first, SQLOrderItem... others);

  SQLSelectOrderByStep orderByDesc(SQLExpression expression);
}

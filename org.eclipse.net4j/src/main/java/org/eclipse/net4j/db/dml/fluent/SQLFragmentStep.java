/*
 * Assembles a free-form SQL fragment from a sequence of pieces, such as raw text, table and column
 * references, parameters and nested fragments. Every call returns a step that takes more pieces.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQLColumnRef;
import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLFragment;
import org.eclipse.net4j.db.dml.SQLParameter;
import org.eclipse.net4j.db.dml.SQLTableRef;

public interface SQLFragmentStep
{
  SQLFragmentStep sql(String sql);

  SQLFragmentStep table(IDBTable table);

  SQLFragmentStep table(SQLTableRef table);

  SQLFragmentStep column(IDBField column);

  SQLFragmentStep column(SQLColumnRef column);

  SQLFragmentStep param(SQLParameter param);

  SQLFragmentStep expression(SQLExpression expression);

  SQLFragmentStep condition(SQLCondition condition);

  SQLFragmentStep fragment(SQLFragment fragment);

  /**
   * Ends the chain with an SQLFragment rather than a template, unlike SQLBuildStep.build.
   */
  SQLFragment build();
}

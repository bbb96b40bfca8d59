/*
 * Collects the parts of an SQL fragment in call order, rejects nulls, and hands the list to a
 * Fragment on build. Raw text is kept as strings, while tables, columns, parameters, expressions,
 * conditions and nested fragments are kept as the objects given, for Fragment to render later.
 * Every step returns the same builder, so calls chain.
 */
package org.eclipse.net4j.internal.db.dml.fluent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQLColumnRef;
import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLFragment;
import org.eclipse.net4j.db.dml.SQLParameter;
import org.eclipse.net4j.db.dml.SQLTableRef;
import org.eclipse.net4j.db.dml.fluent.SQLFragmentStep;
import org.eclipse.net4j.internal.db.dml.Fragment;

/**
 * Records the parts of a {@link Fragment} in order: raw SQL text as strings, everything else as the objects given.
 */
public final class FragmentBuilder implements SQLFragmentStep
{
  private final List<Object> parts = new ArrayList<>();

  public FragmentBuilder()
  {
  }

  @Override
  public SQLFragmentStep sql(String sql)
  {
    // Only param() adds parameter objects, so text such as "x = ?" is rejected, while sql("x = ")
    // followed by param(p) is accepted. A null text fails first with a NullPointerException from
    // requireNonNull.
    if (Objects.requireNonNull(sql, "sql").indexOf('?') >= 0)
    {
      throw new IllegalArgumentException("Raw SQL text must not contain '?'; represent parameter placeholders with param()");
    }

    return add(sql);
  }

  @Override
  public SQLFragmentStep table(IDBTable table)
  {
    return add(Objects.requireNonNull(table, "table"));
  }

  @Override
  public SQLFragmentStep table(SQLTableRef table)
  {
    return add(Objects.requireNonNull(table, "table"));
  }

  @Override
  public SQLFragmentStep column(IDBField column)
  {
    return add(Objects.requireNonNull(column, "column"));
  }

  @Override
  public SQLFragmentStep column(SQLColumnRef column)
  {
    return add(Objects.requireNonNull(column, "column"));
  }

  @Override
  public SQLFragmentStep param(SQLParameter param)
  {
    return add(Objects.requireNonNull(param, "param"));
  }

  @Override
  public SQLFragmentStep expression(SQLExpression expression)
  {
    return add(Objects.requireNonNull(expression, "expression"));
  }

  @Override
  public SQLFragmentStep condition(SQLCondition condition)
  {
    return add(Objects.requireNonNull(condition, "condition"));
  }

  @Override
  public SQLFragmentStep fragment(SQLFragment fragment)
  {
    return add(Objects.requireNonNull(fragment, "fragment"));
  }

  @Override
  public SQLFragment build()
  {
    // The builder keeps its parts after build, so calling build again yields a fragment with every
    // part added so far.
    return new Fragment(parts);
  }

  private SQLFragmentStep add(Object part)
  {
    parts.add(part);
    return this;
  }
}

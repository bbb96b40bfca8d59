/*
 * Static entry point of a fluent SQL builder: it starts SELECT, UPDATE, INSERT and DELETE chains
 * by handing off to Builder, and creates the table refs, column refs, parameters, literals,
 * aggregates, arithmetic and conditions those chains take as arguments. Factories that build
 * expressions, refs and conditions check their arguments with Objects.requireNonNull, naming the
 * argument in the message; the statement starters pass their table or items to Builder unchecked
 * here. Overloads taking an IDBTable.Provider resolve the table first, so a provider returning
 * null fails like a null table. build wraps a fragment in a Template, whose compile yields an
 * SQLStatement for a given adapter.
 */
package org.eclipse.net4j.db.dml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.fluent.SQLDeleteStep;
import org.eclipse.net4j.db.dml.fluent.SQLFragmentStep;
import org.eclipse.net4j.db.dml.fluent.SQLInsertStartStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectProjectionStep;
import org.eclipse.net4j.db.dml.fluent.SQLUpdateStartStep;
import org.eclipse.net4j.internal.db.dml.Expression;
import org.eclipse.net4j.internal.db.dml.Parameter;
import org.eclipse.net4j.internal.db.dml.TableRef;
import org.eclipse.net4j.internal.db.dml.Template;
import org.eclipse.net4j.internal.db.dml.fluent.Builder;
import org.eclipse.net4j.internal.db.dml.fluent.FragmentBuilder;

public final class SQL
{
  /**
   * Shared instances built once during class initialization; ZERO and ONE box their ints to
   * Integer before they reach Expression.of.
   */
  public static final SQLExpression NULL = SQL.literal(null);

  public static final SQLExpression ZERO = SQL.literal(0);

  public static final SQLExpression ONE = SQL.literal(1);

  /**
   * Private so the class is used only through its static factories.
   */
  private SQL()
  {
  }

  /**
   * The separate first parameter forces at least one select item at compile time; the false flag
   * here versus true in selectDistinct is the only difference between the two.
   */
  public static SQLSelectProjectionStep select(SQLSelectItem first, SQLSelectItem... others)
  {
    return Builder.select(false, first, others);
  }

  public static SQLSelectProjectionStep selectDistinct(SQLSelectItem first, SQLSelectItem... others)
  {
    return Builder.select(true, first, others);
  }

  /**
   * Same as select(all()), whose single star item carries a null table ref.
   */
  public static SQLSelectProjectionStep selectAll()
  {
    return SQL.select(SQL.all());
  }

  public static SQLUpdateStartStep update(IDBTable table)
  {
    return Builder.update(table);
  }

  /**
   * Provider overloads such as this one call resolveTable, which throws on a null provider or a
   * null table, then delegate to the IDBTable overload.
   */
  public static SQLUpdateStartStep update(IDBTable.Provider provider)
  {
    return SQL.update(SQL.resolveTable(provider));
  }

  public static SQLInsertStartStep insertInto(IDBTable table)
  {
    return Builder.insert(table);
  }

  public static SQLInsertStartStep insertInto(IDBTable.Provider provider)
  {
    return SQL.insertInto(SQL.resolveTable(provider));
  }

  public static SQLDeleteStep deleteFrom(IDBTable table)
  {
    return Builder.delete(table);
  }

  public static SQLDeleteStep deleteFrom(IDBTable.Provider provider)
  {
    return SQL.deleteFrom(SQL.resolveTable(provider));
  }

  /**
   * Builds a TableRef with a null alias; use as to give the table an alias.
   */
  public static SQLTableRef table(IDBTable table)
  {
    return new TableRef(Objects.requireNonNull(table, "table"), null);
  }

  public static SQLTableRef table(IDBTable.Provider provider)
  {
    return SQL.table(SQL.resolveTable(provider));
  }

  /**
   * Like table, but the alias is required and checked as well.
   */
  public static SQLTableRef as(IDBTable table, String alias)
  {
    return new TableRef(Objects.requireNonNull(table, "table"), Objects.requireNonNull(alias, "alias"));
  }

  public static SQLTableRef as(IDBTable.Provider provider, String alias)
  {
    return SQL.as(SQL.resolveTable(provider), alias);
  }

  /**
   * Same name as the table overload but aliases a select item; the result is typed SQLSelectItem,
   * so it can't be passed where an SQLExpression is needed.
   */
  public static SQLSelectItem as(SQLExpression expression, String alias)
  {
    return Expression.alias(Objects.requireNonNull(expression, "expression"), Objects.requireNonNull(alias, "alias"));
  }

  /**
   * Column ref with a null table ref; qualified below attaches one.
   */
  public static SQLColumnRef column(IDBField column)
  {
    return new Expression.Column(Objects.requireNonNull(column, "column"), null);
  }

  /**
   * Builds a fresh, unaliased ref to the column's own table and asks it for the column; if
   * column.getTable() returns null, table throws.
   */
  public static SQLColumnRef qualified(IDBField column)
  {
    Objects.requireNonNull(column, "column");
    return SQL.table(column.getTable()).column(column);
  }

  /**
   * Star item with a null table; the overload below qualifies it with a table ref.
   */
  public static SQLSelectItem all()
  {
    return Expression.all(null);
  }

  public static SQLSelectItem all(SQLTableRef table)
  {
    return Expression.all(Objects.requireNonNull(table, "table"));
  }

  /**
   * The direction is passed as the keyword string, ASC here and DESC in desc.
   */
  public static SQLOrderItem asc(SQLExpression expression)
  {
    return Expression.order("ASC", Objects.requireNonNull(expression, "expression"));
  }

  public static SQLOrderItem desc(SQLExpression expression)
  {
    return Expression.order("DESC", Objects.requireNonNull(expression, "expression"));
  }

  /**
   * No SQL type and no converter; the cast selects the Function-taking Parameter constructor,
   * since a bare null would match both it and the SQLValueSetter one.
   */
  public static SQLParameter param()
  {
    return new Parameter(null, (Function<Object, Object>)null);
  }

  /**
   * Same as param() but records sqlType; the other overloads pass null for no type.
   */
  public static SQLParameter param(int sqlType)
  {
    return new Parameter(sqlType, (Function<Object, Object>)null);
  }

  /**
   * The converter maps the Java value to the value handed to JDBC; unlike param(), a null
   * converter is rejected.
   */
  public static <JAVA, JDBC> SQLParameter param(Function<JAVA, JDBC> converter)
  {
    return new Parameter(null, Objects.requireNonNull(converter, "converter"));
  }

  public static <JAVA, JDBC> SQLParameter param(int sqlType, Function<JAVA, JDBC> converter)
  {
    return new Parameter(sqlType, Objects.requireNonNull(converter, "converter"));
  }

  /**
   * The setter writes the value into the statement itself at the JDBC index it receives.
   */
  public static <JAVA> SQLParameter param(SQLValueSetter<JAVA> setter)
  {
    return new Parameter(null, Objects.requireNonNull(setter, "setter"));
  }

  public static <JAVA> SQLParameter param(int sqlType, SQLValueSetter<JAVA> setter)
  {
    return new Parameter(sqlType, Objects.requireNonNull(setter, "setter"));
  }

  /**
   * No null check, so literal(null) is allowed; NULL holds exactly that.
   */
  public static SQLExpression literal(Object value)
  {
    return Expression.of(Expression.Kind.LITERAL, value);
  }

  /**
   * Turns a subquery into a value expression, whereas exists, notExists and in turn one into a
   * condition.
   */
  public static SQLExpression scalar(SQLSubSelect query)
  {
    return Expression.of(Expression.Kind.SCALAR_SUBQUERY, Objects.requireNonNull(query, "query"));
  }

  public static SQLCondition exists(SQLSubSelect query)
  {
    return Expression.condition(Expression.Kind.EXISTS, Objects.requireNonNull(query, "query"));
  }

  /**
   * Uses its own NOT_EXISTS kind rather than building not(exists(query)).
   */
  public static SQLCondition notExists(SQLSubSelect query)
  {
    return Expression.condition(Expression.Kind.NOT_EXISTS, Objects.requireNonNull(query, "query"));
  }

  /**
   * COUNT_ALL takes no operand, unlike count(expression), which takes one.
   */
  public static SQLExpression count()
  {
    return Expression.of(Expression.Kind.COUNT_ALL);
  }

  public static SQLExpression count(SQLExpression expression)
  {
    return Expression.of(Expression.Kind.COUNT, Objects.requireNonNull(expression, "expression"));
  }

  public static SQLExpression countDistinct(SQLExpression expression)
  {
    return Expression.of(Expression.Kind.COUNT_DISTINCT, Objects.requireNonNull(expression, "expression"));
  }

  public static SQLExpression min(SQLExpression expression)
  {
    return Expression.of(Expression.Kind.MIN, Objects.requireNonNull(expression, "expression"));
  }

  public static SQLExpression max(SQLExpression expression)
  {
    return Expression.of(Expression.Kind.MAX, Objects.requireNonNull(expression, "expression"));
  }

  public static SQLExpression sum(SQLExpression expression)
  {
    return Expression.of(Expression.Kind.SUM, Objects.requireNonNull(expression, "expression"));
  }

  public static SQLExpression avg(SQLExpression expression)
  {
    return Expression.of(Expression.Kind.AVG, Objects.requireNonNull(expression, "expression"));
  }

  public static SQLExpression abs(SQLExpression expression)
  {
    return Expression.of(Expression.Kind.ABS, Objects.requireNonNull(expression, "expression"));
  }

  /**
   * Operands keep their order, which matters for subtract and divide: subtract(a, b) is a minus b.
   */
  public static SQLExpression add(SQLExpression left, SQLExpression right)
  {
    return Expression.of(Expression.Kind.ADD, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  public static SQLExpression subtract(SQLExpression left, SQLExpression right)
  {
    return Expression.of(Expression.Kind.SUBTRACT, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  public static SQLExpression multiply(SQLExpression left, SQLExpression right)
  {
    return Expression.of(Expression.Kind.MULTIPLY, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  public static SQLExpression divide(SQLExpression left, SQLExpression right)
  {
    return Expression.of(Expression.Kind.DIVIDE, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  /**
   * Comparisons return SQLCondition, so results chain with and, or and not from that interface.
   */
  public static SQLCondition eq(SQLExpression left, SQLExpression right)
  {
    return Expression.condition(Expression.Kind.EQUALS, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  public static SQLCondition ne(SQLExpression left, SQLExpression right)
  {
    return Expression.condition(Expression.Kind.NOT_EQUALS, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  public static SQLCondition lt(SQLExpression left, SQLExpression right)
  {
    return Expression.condition(Expression.Kind.LESS_THAN, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  public static SQLCondition le(SQLExpression left, SQLExpression right)
  {
    return Expression.condition(Expression.Kind.LESS_THAN_OR_EQUAL, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  public static SQLCondition gt(SQLExpression left, SQLExpression right)
  {
    return Expression.condition(Expression.Kind.GREATER_THAN, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  public static SQLCondition ge(SQLExpression left, SQLExpression right)
  {
    return Expression.condition(Expression.Kind.GREATER_THAN_OR_EQUAL, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  /**
   * The pattern is an ordinary expression, so it may be a literal or a param.
   */
  public static SQLCondition like(SQLExpression left, SQLExpression right)
  {
    return Expression.condition(Expression.Kind.LIKE, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  /**
   * Operands are kept in the order value, lower bound, upper bound.
   */
  public static SQLCondition between(SQLExpression expression, SQLExpression lower, SQLExpression upper)
  {
    return Expression.condition(Expression.Kind.BETWEEN, Objects.requireNonNull(expression, "expression"),
        Objects.requireNonNull(lower, "lower"), Objects.requireNonNull(upper, "upper"));
  }

  public static SQLCondition isNull(SQLExpression expression)
  {
    return Expression.condition(Expression.Kind.IS_NULL, Objects.requireNonNull(expression, "expression"));
  }

  public static SQLCondition isNotNull(SQLExpression expression)
  {
    return Expression.condition(Expression.Kind.IS_NOT_NULL, Objects.requireNonNull(expression, "expression"));
  }

  /**
   * Binary node with no flattening: a.and(b).and(c) nests as and(and(a, b), c).
   */
  public static SQLCondition and(SQLCondition left, SQLCondition right)
  {
    return Expression.condition(Expression.Kind.AND, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  public static SQLCondition or(SQLCondition left, SQLCondition right)
  {
    return Expression.condition(Expression.Kind.OR, Objects.requireNonNull(left, "left"), Objects.requireNonNull(right, "right"));
  }

  public static SQLCondition not(SQLCondition condition)
  {
    return Expression.condition(Expression.Kind.NOT, Objects.requireNonNull(condition, "condition"));
  }

  /**
   * Uses IN_SUBQUERY, distinct from the IN_VALUES kind the list overloads produce.
   */
  public static SQLCondition in(SQLExpression expression, SQLSubSelect subSelect)
  {
    return Expression.condition(Expression.Kind.IN_SUBQUERY, Objects.requireNonNull(expression, "expression"), Objects.requireNonNull(subSelect, "subSelect"));
  }

  /**
   * Copies the array into a list, checking each element, so later changes to the caller's array
   * don't reach the condition; an empty array passes here and is rejected in inValues.
   */
  public static SQLCondition in(SQLExpression expression, SQLExpression... values)
  {
    Objects.requireNonNull(expression, "expression");
    Objects.requireNonNull(values, "values");
    List<SQLExpression> snapshot = new ArrayList<SQLExpression>(values.length);
    for (SQLExpression value : values)
    {
      // A null element fails with the message value, without its position.
      snapshot.add(Objects.requireNonNull(value, "value"));
    }

    return inValues(expression, snapshot);
  }

  /**
   * The Iterable is traversed once, here, so a one-shot Iterable is consumed at this point and
   * later changes to it are not seen.
   */
  public static SQLCondition in(SQLExpression expression, Iterable<? extends SQLExpression> values)
  {
    Objects.requireNonNull(expression, "expression");
    Objects.requireNonNull(values, "values");
    List<SQLExpression> snapshot = new ArrayList<SQLExpression>();
    for (SQLExpression value : values)
    {
      snapshot.add(Objects.requireNonNull(value, "value"));
    }

    return inValues(expression, snapshot);
  }

  /**
   * Returns a new FragmentBuilder on each call, typed as SQLFragmentStep.
   */
  public static SQLFragmentStep fragment()
  {
    return new FragmentBuilder();
  }

  public static SQLExpression expression(SQLFragment fragment)
  {
    return Expression.of(Expression.Kind.FRAGMENT, Objects.requireNonNull(fragment, "fragment"));
  }

  /**
   * Same FRAGMENT kind as expression above; only the factory used, and so the static type
   * returned, differs.
   */
  public static SQLCondition condition(SQLFragment fragment)
  {
    return Expression.condition(Expression.Kind.FRAGMENT, Objects.requireNonNull(fragment, "fragment"));
  }

  /**
   * Wraps the fragment in a Template; compiling against an adapter happens later through
   * SQLTemplate.compile.
   */
  public static SQLTemplate build(SQLFragment fragment)
  {
    return new Template(Objects.requireNonNull(fragment, "fragment"));
  }

  /**
   * Checks the provider first and then the table it returns, so the message names whichever was
   * null.
   */
  private static IDBTable resolveTable(IDBTable.Provider provider)
  {
    return Objects.requireNonNull(Objects.requireNonNull(provider, "provider").getTable(), "table");
  }

  /**
   * Shared tail of both list overloads; it receives a private copy already free of nulls.
   */
  private static SQLCondition inValues(SQLExpression expression, List<SQLExpression> values)
  {
    // For example, in(x) with no values reaches here with an empty list and throws
    // IllegalArgumentException.
    if (values.isEmpty())
    {
      throw new IllegalArgumentException("IN value list must not be empty");
    }

    // Copies once more and wraps the copy unmodifiable, so no reference can change the condition's
    // value list.
    return Expression.condition(Expression.Kind.IN_VALUES, expression, Collections
        .unmodifiableList(new ArrayList<SQLExpression>(values)));
  }
}

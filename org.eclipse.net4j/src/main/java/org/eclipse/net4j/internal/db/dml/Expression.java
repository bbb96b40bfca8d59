/*
 * Models SQL expressions as immutable nodes, each holding a Kind and an unmodifiable list of
 * operands, which may be other expressions, column and table references, parameters, subselects,
 * fragments or plain values. The static factories build plain expressions, conditions, select-all
 * and alias items, and order items, while TableRef.column builds Column nodes. toString walks the
 * operand tree recursively and produces a bounded diagnostic string. That string shows structure,
 * names and types, but reports literals and strings only by their class. Temporal literal operands
 * are copied both when the node is built and when the operands are read, so no caller ever holds
 * the stored instance.
 */
package org.eclipse.net4j.internal.db.dml;

import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQLColumnRef;
import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLFragment;
import org.eclipse.net4j.db.dml.SQLOrderItem;
import org.eclipse.net4j.db.dml.SQLParameter;
import org.eclipse.net4j.db.dml.SQLSelectItem;
import org.eclipse.net4j.db.dml.SQLSubSelect;
import org.eclipse.net4j.db.dml.SQLTableRef;

public class Expression implements SQLExpression
{
  /**
   * Fixed at construction; it decides how the operands are interpreted and how appendExpression
   * prints them.
   */
  private final Kind kind;

  /**
   * An unmodifiable view over a private clone of the constructor's array. The elements themselves
   * are shared with the caller, except for LITERAL temporal values, which are copied.
   */
  private final List<Object> operands;

  /**
   * Once the recursion reaches this many nested levels, it prints "..." instead of descending
   * further.
   */
  private static final int MAX_DIAGNOSTIC_DEPTH = 8;

  /**
   * Caps how many elements of an array, a collection or an expression's operand list are printed
   * before ", ..." is added.
   */
  private static final int MAX_DIAGNOSTIC_ITEMS = 8;

  /**
   * Hard cap on the whole diagnostic string; appendText enforces it by truncating whatever text
   * would pass this length.
   */
  private static final int MAX_DIAGNOSTIC_LENGTH = 512;

  /**
   * The description is what toString returns. sqlOperator is set only for the infix kinds;
   * IN_SUBQUERY and IN_VALUES differ in description but both map to "IN".
   */
  public enum Kind
  {
    COLUMN("COLUMN"),
    PARAMETER("PARAMETER"),
    ALL("ALL"),
    ALIAS("AS"),
    LITERAL("LITERAL"),
    SCALAR_SUBQUERY("SCALAR"),
    EXISTS("EXISTS"),
    NOT_EXISTS("NOT_EXISTS"),
    COUNT_ALL("COUNT_ALL"),
    COUNT("COUNT"),
    COUNT_DISTINCT("COUNT_DISTINCT"),
    MIN("MIN"),
    MAX("MAX"),
    SUM("SUM"),
    AVG("AVG"),
    ABS("ABS"),
    ADD("+", "+"),
    SUBTRACT("-", "-"),
    MULTIPLY("*", "*"),
    DIVIDE("/", "/"),
    EQUALS("=", "="),
    NOT_EQUALS("<>", "<>"),
    LESS_THAN("<", "<"),
    LESS_THAN_OR_EQUAL("<=", "<="),
    GREATER_THAN(">", ">"),
    GREATER_THAN_OR_EQUAL(">=", ">="),
    LIKE("LIKE", "LIKE"),
    BETWEEN("BETWEEN", "BETWEEN"),
    IS_NULL("IS_NULL"),
    IS_NOT_NULL("IS_NOT_NULL"),
    IN_SUBQUERY("IN_SUB", "IN"),
    IN_VALUES("IN_VALUES", "IN"),
    AND("AND", "AND"),
    OR("OR", "OR"),
    NOT("NOT"),
    FRAGMENT("FRAGMENT");

    private final String description;

    private final String sqlOperator;

    /**
     * Leaves sqlOperator null, so getSqlOperator throws for every kind built through this
     * constructor, such as COUNT or NOT.
     */
    private Kind(String description)
    {
      this(description, null);
    }

    private Kind(String description, String sqlOperator)
    {
      this.description = description;
      this.sqlOperator = sqlOperator;
    }

    public String getDescription()
    {
      return description;
    }

    /**
     * Callers must only ask infix kinds for their operator; any other kind raises
     * IllegalStateException instead of returning null.
     */
    public String getSqlOperator()
    {
      if (sqlOperator == null)
      {
        throw new IllegalStateException("Expression kind is not an operator: " + description);
      }

      return sqlOperator;
    }

    @Override
    public String toString()
    {
      return description;
    }
  }

  /**
   * A null kind or a null operand array throws NullPointerException, but null elements inside the
   * array are kept. Cloning the array means later writes to the caller's array cannot change this
   * node.
   */
  public Expression(Kind kind, Object... operands)
  {
    this.kind = Objects.requireNonNull(kind, "kind");
    Object[] operandCopy = Objects.requireNonNull(operands, "operands").clone();
    if (kind == Kind.LITERAL)
    {
      for (int i = 0; i < operandCopy.length; i++)
      {
        operandCopy[i] = copyTemporalLiteral(operandCopy[i]);
      }
    }

    this.operands = Collections.unmodifiableList(Arrays.asList(operandCopy));
  }

  public Kind getKind()
  {
    return kind;
  }

  /**
   * For LITERAL, each call builds a fresh list of fresh temporal copies, so changing a returned
   * Timestamp never reaches the stored one. All other kinds return the shared unmodifiable list.
   */
  public List<Object> getOperands()
  {
    if (kind == Kind.LITERAL)
    {
      List<Object> copy = new ArrayList<>(operands.size());
      for (Object operand : operands)
      {
        copy.add(copyTemporalLiteral(operand));
      }

      return Collections.unmodifiableList(copy);
    }

    return operands;
  }

  /**
   * Values that are not a Timestamp, java.sql.Date or Time are returned unchanged and stay shared.
   */
  private static Object copyTemporalLiteral(Object value)
  {
    if (value instanceof Timestamp)
    {
      Timestamp timestamp = (Timestamp)value;
      Timestamp copy = new Timestamp(timestamp.getTime());
      // Needed because the millisecond constructor keeps only millisecond precision. For example,
      // nanos of 123456789 would otherwise come back as 123000000.
      copy.setNanos(timestamp.getNanos());
      return copy;
    }

    if (value instanceof Date)
    {
      return new Date(((Date)value).getTime());
    }

    if (value instanceof Time)
    {
      return new Time(((Time)value).getTime());
    }

    return value;
  }

  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    appendDiagnostic(this, result, 0);
    return result.toString();
  }

  private static void appendDiagnostic(Object value, StringBuilder result, int depth)
  {
    // Checked before anything else, so recursion stops producing output once the cap has been
    // reached.
    if (result.length() >= MAX_DIAGNOSTIC_LENGTH)
    {
      return;
    }

    if (depth >= MAX_DIAGNOSTIC_DEPTH)
    {
      appendText(result, "...");
      return;
    }

    if (value == null)
    {
      appendText(result, "null");
    }
    else if (value instanceof SQLParameter)
    {
      // Checked before the Expression branch, so a Parameter prints by identity hash, matching
      // Parameter.toString, rather than as PARAMETER[].
      appendText(result, "Parameter@" + Integer.toHexString(System.identityHashCode(value)));
    }
    else if (value instanceof SQLColumnRef)
    {
      // A Column is also an Expression, so this branch must come before the Expression branch. The
      // qualifier is the ref's alias, else the ref's table name, else the field's own table. For
      // example, column ID under alias t prints "t.ID".
      SQLColumnRef columnRef = (SQLColumnRef)value;
      IDBField column = columnRef.getColumn();
      SQLTableRef tableRef = columnRef.getTableRef();
      String tableName = tableRef == null ? getTableName(column)
          : tableRef.getAlias() == null ? tableRef.getTable().getName() : tableRef.getAlias();
      appendText(result, tableName == null ? column.getName() : tableName + "." + column.getName());
    }
    else if (value instanceof IDBField)
    {
      IDBField field = (IDBField)value;
      String tableName = field.getTable() == null ? null : field.getTable().getName();
      appendText(result, tableName == null ? field.getName() : tableName + "." + field.getName());
    }
    else if (value instanceof IDBTable)
    {
      appendText(result, ((IDBTable)value).getName());
    }
    else if (value instanceof SQLTableRef)
    {
      SQLTableRef tableRef = (SQLTableRef)value;
      appendDiagnostic(tableRef.getTable(), result, depth + 1);
      if (tableRef.getAlias() != null)
      {
        appendText(result, " AS " + tableRef.getAlias());
      }
    }
    else if (value instanceof Expression)
    {
      // appendExpression does not raise depth itself; it adds one only for each operand it
      // descends into.
      appendExpression((Expression)value, result, depth);
    }
    else if (value instanceof SQLSubSelect)
    {
      // Template-backed subselects print through their template's toString; any other subselect
      // prints its class and identity hash.
      if (value instanceof Template.SelectSubquery)
      {
        appendText(result, ((Template.SelectSubquery)value).getTemplate().toString());
      }
      else
      {
        appendIdentity(value, result);
      }
    }
    else if (value instanceof SQLFragment)
    {
      if (value instanceof Fragment)
      {
        appendText(result, "FRAGMENT[parts=" + ((Fragment)value).getParts().size() + "]");
      }
      else
      {
        appendIdentity(value, result);
      }
    }
    else if (value instanceof Object[] || value.getClass().isArray())
    {
      int length = Array.getLength(value);
      appendText(result, "[");
      for (int i = 0; i < length && i < MAX_DIAGNOSTIC_ITEMS; i++)
      {
        if (i > 0)
        {
          appendText(result, ", ");
        }

        appendDiagnostic(Array.get(value, i), result, depth + 1);
      }

      if (length > MAX_DIAGNOSTIC_ITEMS)
      {
        appendText(result, ", ...");
      }

      appendText(result, "]");
    }
    else if (value instanceof Collection)
    {
      Collection<?> values = (Collection<?>)value;
      appendText(result, "[");
      int index = 0;
      for (Object operand : values)
      {
        // Stops on reaching the ninth element, so a collection prints at most 8 elements, the same
        // as arrays.
        if (index >= MAX_DIAGNOSTIC_ITEMS)
        {
          appendText(result, ", ...");
          break;
        }

        if (index++ > 0)
        {
          appendText(result, ", ");
        }

        appendDiagnostic(operand, result, depth + 1);
      }

      appendText(result, "]");
    }
    else if (value instanceof String)
    {
      // Only the type is printed, so string contents never appear in diagnostics.
      appendText(result, "String");
    }
    else if (value instanceof Enum<?>)
    {
      appendText(result, ((Enum<?>)value).name());
    }
    else
    {
      appendText(result, value.getClass().getSimpleName());
    }
  }

  private static void appendExpression(Expression expression, StringBuilder result, int depth)
  {
    Kind kind = expression.kind;
    // Only the class of the first operand is shown. An Integer literal prints "LITERAL[Integer]",
    // a null first operand prints "LITERAL[NULL]", and no operands prints "LITERAL[unknown]".
    if (kind == Kind.LITERAL)
    {
      Object literal = expression.operands.isEmpty() ? null : expression.operands.get(0);
      appendText(result, "LITERAL[" + (expression.operands.isEmpty() ? "unknown"
          : literal == null ? "NULL" : literal.getClass().getSimpleName()) + "]");
      return;
    }

    if (kind == Kind.FRAGMENT)
    {
      Object fragment = expression.operands.isEmpty() ? null : expression.operands.get(0);
      if (fragment instanceof Fragment)
      {
        appendText(result, "FRAGMENT[parts=" + ((Fragment)fragment).getParts().size() + "]");
      }
      else
      {
        appendText(result, "FRAGMENT");
      }

      return;
    }

    // Relies on the operand order used by alias(): the aliased expression comes first, then the
    // name, which is printed only if it is a String.
    if (kind == Kind.ALIAS)
    {
      appendText(result, "ALIAS[");
      if (!expression.operands.isEmpty())
      {
        appendDiagnostic(expression.operands.get(0), result, depth + 1);
      }

      if (expression.operands.size() > 1 && expression.operands.get(1) instanceof String)
      {
        appendText(result, " AS " + expression.operands.get(1));
      }

      appendText(result, "]");
      return;
    }

    // Uses the enum constant name rather than the description. For example, EQUALS over a column
    // and a literal prints "EQUALS[t.ID, LITERAL[Integer]]".
    appendText(result, kind.name());
    appendText(result, "[");
    for (int i = 0; i < expression.operands.size() && i < MAX_DIAGNOSTIC_ITEMS; i++)
    {
      if (i > 0)
      {
        appendText(result, ", ");
      }

      appendDiagnostic(expression.operands.get(i), result, depth + 1);
    }

    if (expression.operands.size() > MAX_DIAGNOSTIC_ITEMS)
    {
      appendText(result, ", ...");
    }

    appendText(result, "]");
  }

  private static void appendIdentity(Object value, StringBuilder result)
  {
    appendText(result,
        value.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(value)));
  }

  /**
   * Appends only up to the remaining room. For example, with 510 characters already written,
   * "String" adds only "St".
   */
  private static void appendText(StringBuilder result, String text)
  {
    int remaining = MAX_DIAGNOSTIC_LENGTH - result.length();
    if (remaining > 0)
    {
      result.append(text, 0, Math.min(text.length(), remaining));
    }
  }

  private static String getTableName(IDBField field)
  {
    IDBTable table = field.getTable();
    return table == null ? null : table.getName();
  }

  public static SQLExpression of(Kind kind, Object... operands)
  {
    return new Expression(kind, operands);
  }

  public static SQLCondition condition(Kind kind, Object... operands)
  {
    return new Condition(kind, operands);
  }

  /**
   * Builds an ALL select item whose single operand is the table reference.
   */
  public static SQLSelectItem all(SQLTableRef table)
  {
    return new Expression(Kind.ALL, table);
  }

  public static SQLSelectItem alias(SQLExpression expression, String alias)
  {
    return new Expression(Kind.ALIAS, expression, alias);
  }

  /**
   * The direction is stored exactly as given, with no check on its value.
   */
  public static SQLOrderItem order(String direction, SQLExpression expression)
  {
    return new SQLOrderItemImpl(direction, expression);
  }

  /**
   * Behaves exactly like Expression but is typed as SQLCondition, so it can be used where
   * conditions are required.
   */
  public static final class Condition extends Expression implements SQLCondition
  {
    public Condition(Kind kind, Object... operands)
    {
      super(kind, operands);
    }
  }

  /**
   * Keeps the column and table reference both as typed fields and as the operands [column,
   * tableRef]. The reference is not checked for null, and the diagnostics fall back to the field's
   * own table when it is null.
   */
  public static final class Column extends Expression implements SQLColumnRef
  {
    private final IDBField column;

    private final SQLTableRef tableRef;

    public Column(IDBField column, SQLTableRef tableRef)
    {
      super(Kind.COLUMN, column, tableRef);
      this.column = column;
      this.tableRef = tableRef;
    }

    @Override
    public IDBField getColumn()
    {
      return column;
    }

    @Override
    public SQLTableRef getTableRef()
    {
      return tableRef;
    }
  }

  /**
   * An order item that only pairs the values; neither is checked for null.
   */
  public static final class SQLOrderItemImpl implements SQLOrderItem
  {
    private final String direction;

    private final SQLExpression expression;

    public SQLOrderItemImpl(String direction, SQLExpression expression)
    {
      this.direction = direction;
      this.expression = expression;
    }

    public String getDirection()
    {
      return direction;
    }

    public SQLExpression getExpression()
    {
      return expression;
    }
  }

}

/*
 * Holds an immutable description of a DML statement: a statement kind, a target table where the
 * kind needs one, and an ordered list of operations, or else a single fragment. The constructors
 * check which kinds take a table, reject null operations and copy the caller's arrays, so a built
 * template cannot be changed through them later. compile passes the template and an adapter to
 * Compiler.compile, and asSubSelect wraps only SELECT templates for use inside another query.
 * Operation.toString builds a diagnostic string through mutually recursive appendOperation and
 * appendOperand calls that share one builder, a depth counter and a length cap.
 */
package org.eclipse.net4j.internal.db.dml;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQLFragment;
import org.eclipse.net4j.db.dml.SQLParameter;
import org.eclipse.net4j.db.dml.SQLStatement;
import org.eclipse.net4j.db.dml.SQLSubSelect;
import org.eclipse.net4j.db.dml.SQLTableRef;
import org.eclipse.net4j.db.dml.SQLTemplate;

/**
 * Immutable DML operation stream for a SELECT, INSERT, UPDATE or DELETE statement, or a wrapper around a single SQL
 * fragment. A SELECT template can also be wrapped with {@link #asSubSelect()} for use as an inner query.
 */
public final class Template implements SQLTemplate
{
  private final Kind kind;

  /**
   * Null for SELECT and FRAGMENT templates and non-null for INSERT, UPDATE and DELETE, as the
   * constructors enforce.
   */
  private final IDBTable table;

  /**
   * Unmodifiable and always empty for FRAGMENT templates.
   */
  private final List<Operation> operations;

  /**
   * Non-null only when kind is FRAGMENT.
   */
  private final SQLFragment fragment;

  /**
   * Creates a non-fragment template. SELECT templates must not have a table; INSERT, UPDATE, and DELETE templates must
   * have one. FRAGMENT templates must be created with a fragment using the other constructor.
   */
  public Template(Kind kind, IDBTable table, Operation... operations)
  {
    this.kind = Objects.requireNonNull(kind, "kind");
    if (kind == Kind.FRAGMENT)
    {
      throw new IllegalArgumentException("FRAGMENT templates must be created with a fragment");
    }

    boolean tableRequired = kind == Kind.INSERT || kind == Kind.UPDATE || kind == Kind.DELETE;
    // Rejects both mismatches: SELECT with a table gives "SELECT must not have a table", and
    // INSERT with null gives "INSERT requires a table".
    if (tableRequired != (table != null))
    {
      throw new IllegalArgumentException(kind + (tableRequired ? " requires a table" : " must not have a table"));
    }

    this.table = table;
    // Cloning means a caller who later overwrites its varargs array cannot change this template.
    // Each element is null-checked before the list is built over the clone.
    Operation[] copy = Objects.requireNonNull(operations, "operations").clone();
    for (Operation operation : copy)
    {
      Objects.requireNonNull(operation, "operation");
    }

    this.operations = Collections.unmodifiableList(Arrays.asList(copy));
    this.fragment = null;
  }

  /**
   * Creates a FRAGMENT template from a DML fragment.
   */
  public Template(SQLFragment fragment)
  {
    this.kind = Kind.FRAGMENT;
    this.table = null;
    this.operations = Collections.emptyList();
    this.fragment = Objects.requireNonNull(fragment, "fragment");
  }

  public Kind getKind()
  {
    return kind;
  }

  public IDBTable getTable()
  {
    return table;
  }

  public List<Operation> getOperations()
  {
    return operations;
  }

  public SQLFragment getFragment()
  {
    return fragment;
  }

  /**
   * Wraps a SELECT template for use as an inner query in another query.
   */
  public SQLSubSelect asSubSelect()
  {
    if (kind != Kind.SELECT)
    {
      throw new IllegalStateException("Only SELECT templates can be used as subqueries");
    }

    return new SelectSubquery(this);
  }

  @Override
  public SQLStatement compile(IDBAdapter adapter)
  {
    return Compiler.compile(this, adapter);
  }

  @Override
  public String toString()
  {
    if (kind == Kind.FRAGMENT)
    {
      // A fragment that is not a Fragment has no known part count, so -1 marks it and it prints as
      // "unknown".
      int parts = fragment instanceof Fragment ? ((Fragment)fragment).getParts().size() : -1;
      return "FRAGMENT [parts=" + (parts < 0 ? "unknown" : parts) + "]";
    }

    // A SELECT has no table here, so only non-SELECT kinds show a table name, for example "DELETE
    // T [operations=2]".
    String tablePart = table == null ? "" : " " + table.getName();
    return kind + tablePart + " [operations=" + operations.size() + "]";
  }

  /**
   * One operation of a template, consisting of its kind and operands.
   */
  public static final class Operation
  {
    private final Kind kind;

    private final Object[] operands;

    /**
     * Creates an operation of the given kind with a copy of the given operands.
     */
    public Operation(Kind kind, Object... operands)
    {
      this.kind = Objects.requireNonNull(kind, "kind");
      // The clone and the clone in getOperands copy only the array, so the operand objects
      // themselves are shared with the caller.
      this.operands = Objects.requireNonNull(operands, "operands").clone();
    }

    public Kind getKind()
    {
      return kind;
    }

    public Object[] getOperands()
    {
      return operands.clone();
    }

    /**
     * Returns a bounded diagnostic representation. Expressions retain their own diagnostic form; Java collections and
     * arrays are bounded, while fragments, templates, parameters and other values are summarized by type or identity.
     */
    @Override
    public String toString()
    {
      StringBuilder result = new StringBuilder();
      appendOperation(this, result, 0);
      return result.toString();
    }

    private static final int MAX_DIAGNOSTIC_LENGTH = 512;

    private static final int MAX_DIAGNOSTIC_ITEMS = 8;

    private static final int MAX_DIAGNOSTIC_DEPTH = 8;

    private static void appendOperation(Operation operation, StringBuilder result, int depth)
    {
      // Once the 512-character cap is reached, nothing more can be written, so the walk stops at
      // once.
      if (result.length() >= MAX_DIAGNOSTIC_LENGTH)
      {
        return;
      }

      // Each nesting level adds one to depth. An operation nested eight levels deep prints "..."
      // instead of its contents.
      if (depth >= MAX_DIAGNOSTIC_DEPTH)
      {
        appendText(result, "...");
        return;
      }

      appendText(result, operation.kind.name());
      appendText(result, "[");
      // Prints at most eight operands. With eleven operands, the first eight are printed, followed
      // by ", ...".
      for (int i = 0; i < operation.operands.length && i < MAX_DIAGNOSTIC_ITEMS; i++)
      {
        if (i > 0)
        {
          appendText(result, ", ");
        }
        appendOperand(operation.operands[i], result, depth + 1);
      }

      if (operation.operands.length > MAX_DIAGNOSTIC_ITEMS)
      {
        appendText(result, operation.operands.length == 0 ? "..." : ", ...");
      }
      appendText(result, "]");
    }

    private static void appendOperand(Object operand, StringBuilder result, int depth)
    {
      if (result.length() >= MAX_DIAGNOSTIC_LENGTH)
      {
        return;
      }

      if (depth >= MAX_DIAGNOSTIC_DEPTH)
      {
        appendText(result, "...");
        return;
      }

      if (operand == null)
      {
        appendText(result, "null");
        return;
      }

      // Parameters print only as an identity hash, never as their value.
      if (operand instanceof SQLParameter)
      {
        appendText(result, parameterIdentity((SQLParameter)operand));
        return;
      }

      if (operand instanceof Expression)
      {
        appendText(result, operand.toString());
        return;
      }

      if (operand instanceof IDBField)
      {
        IDBField field = (IDBField)operand;
        appendText(result, field.getTable().getName() + "." + field.getName());
        return;
      }

      if (operand instanceof IDBTable)
      {
        appendText(result, ((IDBTable)operand).getName());
        return;
      }

      if (operand instanceof SQLTableRef)
      {
        // TableRef uses its own toString. Any other SQLTableRef prints its table name, plus " AS
        // alias" when the alias is not null.
        if (operand instanceof TableRef)
        {
          appendText(result, operand.toString());
          return;
        }

        SQLTableRef tableRef = (SQLTableRef)operand;
        appendText(result, tableRef.getTable().getName());
        if (tableRef.getAlias() != null)
        {
          appendText(result, " AS " + tableRef.getAlias());
        }
        return;
      }

      if (operand instanceof Operation)
      {
        // Depth is not raised here because the caller already passed depth + 1 for this operand,
        // so a nested operation still costs one level.
        appendOperation((Operation)operand, result, depth);
        return;
      }

      if (operand instanceof Template)
      {
        appendText(result, operand.toString());
        return;
      }

      if (operand instanceof SQLSubSelect)
      {
        // A SelectSubquery prints through its wrapped template's toString. Other subselect types
        // fall back to class name and identity hash.
        if (operand instanceof SelectSubquery)
        {
          appendText(result, ((SelectSubquery)operand).getTemplate().toString());
          return;
        }
        appendIdentity(operand, result);
        return;
      }

      if (operand instanceof SQLFragment)
      {
        if (operand instanceof Fragment)
        {
          Fragment fragment = (Fragment)operand;
          appendText(result, "FRAGMENT[parts=" + fragment.getParts().size() + "]");
          return;
        }
        appendIdentity(operand, result);
        return;
      }

      // Reflection lets this branch handle primitive arrays as well, since Array.get boxes each
      // element.
      if (operand.getClass().isArray())
      {
        int length = Array.getLength(operand);
        appendText(result, "[");
        for (int i = 0; i < length && i < MAX_DIAGNOSTIC_ITEMS; i++)
        {
          if (i > 0)
          {
            appendText(result, ", ");
          }
          appendOperand(Array.get(operand, i), result, depth + 1);
        }
        if (length > MAX_DIAGNOSTIC_ITEMS)
        {
          appendText(result, ", ...");
        }
        appendText(result, "]");
        return;
      }

      // The loop writes ", ..." only when a ninth element exists, then stops without visiting the
      // rest of the collection.
      if (operand instanceof Collection<?>)
      {
        Collection<?> values = (Collection<?>)operand;
        appendText(result, "[");
        int index = 0;
        for (Object value : values)
        {
          if (index >= MAX_DIAGNOSTIC_ITEMS)
          {
            appendText(result, ", ...");
            break;
          }

          if (index++ > 0)
          {
            appendText(result, ", ");
          }
          appendOperand(value, result, depth + 1);
        }
        appendText(result, "]");
        return;
      }

      // Only the type name is printed, so string contents never appear in the output.
      if (operand instanceof String)
      {
        appendText(result, "String");
        return;
      }

      if (operand instanceof Enum<?>)
      {
        appendText(result, ((Enum<?>)operand).name());
        return;
      }

      // Any other value falls back to its simple class name.
      appendText(result, operand.getClass().getSimpleName());
    }

    private static String parameterIdentity(SQLParameter parameter)
    {
      return "Parameter@" + Integer.toHexString(System.identityHashCode(parameter));
    }

    /**
     * The identity hash is used so that two distinct objects print differently without calling
     * their own toString.
     */
    private static void appendIdentity(Object object, StringBuilder result)
    {
      appendText(result, object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object)));
    }

    private static void appendText(StringBuilder result, String text)
    {
      // Every write to the builder goes through here, so the output never exceeds 512 characters.
      // At length 510, appending "FRAGMENT" adds only "FR".
      int remaining = MAX_DIAGNOSTIC_LENGTH - result.length();
      if (remaining > 0)
      {
        result.append(text, 0, Math.min(text.length(), remaining));
      }
    }

    /**
     * The kinds of operations a template can contain.
     */
    public enum Kind
    {
      /**
       * Each description is the text toString returns. For the comparison kinds it is also the SQL
       * operator text that getSqlOperator returns.
       */
      PROJECTION("projection"), DISTINCT("distinct"), FROM("from"), JOIN("JOIN"), LEFT_JOIN("LEFT_JOIN"), ON("on"), WHERE(
          "where"), GROUP_BY("groupBy"), HAVING("having"), ORDER_BY("orderBy"), ORDER_BY_DESC("orderByDesc"), THEN_BY(
              "thenBy"), THEN_BY_DESC("thenByDesc"), AND("and"), OR("or"), EQ("="), NE("<>"), LT("<"), LE("<="),
      GT(">"), GE(">="), LIKE("LIKE"), BETWEEN("BETWEEN"), IN("IN"), IS_NULL("IS NULL"), IS_NOT_NULL("IS NOT NULL"), COLUMNS(
          "columns"), VALUES("values"), INSERT_SELECT("insertSelect"), SET("set");

      private final String description;

      private Kind(String description)
      {
        this.description = description;
      }

      public String getDescription()
      {
        return description;
      }

      /**
       * Returns the SQL operator for a binary comparison kind.
       */
      public String getSqlOperator()
      {
        // Only the seven binary comparisons return an operator. BETWEEN, IN, IS_NULL and the
        // non-comparison kinds all throw.
        switch (this)
        {
        case EQ:
        case NE:
        case LT:
        case LE:
        case GT:
        case GE:
        case LIKE:
          return description;
        default:
          throw new IllegalStateException("Not a binary comparison operator: " + description);
        }
      }

      @Override
      public String toString()
      {
        return description;
      }
    }
  }

  /**
   * The statement family of a template.
   */
  public enum Kind
  {
    /**
     * Decides whether the constructor requires a table: INSERT, UPDATE and DELETE require one,
     * SELECT must have none, and FRAGMENT takes a fragment instead.
     */
    SELECT, INSERT, UPDATE, DELETE, FRAGMENT
  }

  /**
   * A SELECT template in an inner-query position.
   */
  public static final class SelectSubquery implements SQLSubSelect
  {
    private final Template template;

    /**
     * This constructor is private, so asSubSelect is the only way to create the wrapper, and it
     * has already checked that the template is a SELECT.
     */
    private SelectSubquery(Template template)
    {
      this.template = template;
    }

    public Template getTemplate()
    {
      return template;
    }
  }
}

/*
 * Compiles a statement template into SQL text plus a list of parameter occurrences, one for each
 * placeholder the compiler emits, in text order. compile creates a fresh Renderer for each call.
 * The Renderer appends text to one StringBuilder and records an occurrence at the moment each '?'
 * is written, so the order of render calls fixes placeholder order. For each statement kind it
 * first walks the flat operation list to check clause order and operand counts, then writes the
 * text. Conditions arrive either as a marker carrying a structured condition or as a bare marker
 * followed by a comparison operation, joined by AND/OR operations, and subqueries are compiled by
 * nested Renderers whose text and occurrences are spliced in at the same point. Column operands
 * lend their type to neighbouring placeholders, the adapter quotes identifiers, aliases and table
 * names, and validation failures are reported as IllegalArgumentException through invalid.
 */
package org.eclipse.net4j.internal.db.dml;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQLColumnRef;
import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLFragment;
import org.eclipse.net4j.db.dml.SQLParameter;
import org.eclipse.net4j.db.dml.SQLSelectItem;
import org.eclipse.net4j.db.dml.SQLStatement;
import org.eclipse.net4j.db.dml.SQLSubSelect;
import org.eclipse.net4j.db.dml.SQLTableRef;

/**
 * Compiles DML {@link Template templates} into SQL text and parameter occurrences, validating clause
 * order and operand counts along the way.
 */
public final class Compiler {
  private Compiler() {
  }

  /**
   * Compiles a definition for a specific dialect. The adapter quotes identifiers and table names and
   * validates literals.
   */
  public static SQLStatement compile(Template definition, IDBAdapter adapter) {
    // Both arguments are checked before any rendering starts, so a null fails with
    // NullPointerException instead of partway through building SQL.
    Objects.requireNonNull(definition, "definition");
    // A new Renderer is made for each call, so its SQL buffer and occurrence list start empty and
    // belong to this compilation alone.
    return new Renderer(Objects.requireNonNull(adapter, "adapter")).compile(definition);
  }

  /**
   * Holds the output of one compilation. Text goes into sql, and each placeholder adds its entry
   * to occurrences as its '?' is written, which keeps the two in the same order. Subqueries get
   * their own Renderer and are merged back.
   */
  private static final class Renderer {

    /**
     * Dialect used for quoting and literal validation; nested renderers for subqueries are given
     * the same adapter.
     */
    private final IDBAdapter adapter;

    /**
     * Top-level output. Condition terms are built in their own StringBuilders and appended
     * afterwards, but occurrences still follow text order because terms are rendered left to right
     * and appended in that same order.
     */
    private final StringBuilder sql = new StringBuilder();

    /**
     * One entry per '?' written by renderExpression, in text order; handed to CompiledStatement
     * together with the SQL.
     */
    private final List<ParameterOccurrence> occurrences = new ArrayList<>();

    public Renderer(IDBAdapter adapter) {
      this.adapter = adapter;
    }

    /**
     * Renders the definition into SQL and collects its parameter occurrences in placeholder order.
     */
    public SQLStatement compile(Template definition) {
      // Each branch appends to the shared buffers, and sql is never reset, so this is called once
      // per Renderer.
      switch (definition.getKind()) {
        case SELECT:
          renderSelect(definition);
          break;
        case INSERT:
          renderInsert(definition);
          break;
        case UPDATE:
          renderUpdate(definition);
          break;
        case DELETE:
          renderDelete(definition);
          break;
        case FRAGMENT:
          renderFragment(definition.getFragment());
          break;
        default:
          throw invalid(definition.getKind().name(), "unknown definition kind");
      }
      // Occurrences from nested subqueries have already been merged into this list at their text
      // positions.
      return new CompiledStatement(sql.toString(), occurrences, adapter);
    }

    /**
     * Works in two passes. The loop sorts operations into projection items, FROM sources, joins
     * (each with its ON condition sublist) and trailing clause operations while checking their
     * order; the text is then written in SQL clause order. phase holds the last clause reached: 0
     * projection, 1 FROM and joins, then the selectPhase values 2 WHERE, 3 GROUP BY, 4 HAVING and
     * 5 ORDER BY. It may stay equal or rise but may not fall.
     */
    private void renderSelect(Template definition) {
      List<Template.Operation> operations = operations(definition);
      List<Object> projection = new ArrayList<>();
      List<Object> from = new ArrayList<>();
      List<Join> joins = new ArrayList<>();
      List<Template.Operation> trailing = new ArrayList<>();
      boolean distinct = false;
      boolean joinStarted = false;
      boolean whereSeen = false;
      boolean groupSeen = false;
      boolean havingSeen = false;
      boolean orderSeen = false;
      boolean thenSeen = false;
      int phase = 0;

      int index = 0;
      while (index < operations.size()) {
        Template.Operation operation = operations.get(index);
        Template.Operation.Kind kind = operation.getKind();
        String name = kind.getDescription();
        // Each PROJECTION operation holds exactly one select item; several such operations build
        // the select list in their recorded order.
        if (kind == Template.Operation.Kind.PROJECTION) {
          if (phase != 0) {
            throw invalid("projection", "projection operations must precede FROM and later clauses");
          }
          projection.add(one(operation, "projection"));
          index++;
        } else if (kind == Template.Operation.Kind.DISTINCT) {
          // DISTINCT takes no operands and is accepted after any projection item, even between
          // items; it is rendered right after SELECT.
          if (phase != 0 || projection.isEmpty()) {
            throw invalid("DISTINCT", "DISTINCT must follow the projection and precede FROM");
          }
          requireArity(operation, 0);
          distinct = true;
          index++;
        } else if (kind == Template.Operation.Kind.FROM) {
          // Several FROM operations are allowed and become separate sources, but none may follow a
          // join or any WHERE-or-later clause.
          if (phase > 1 || joinStarted) {
            throw invalid("FROM", "FROM sources must precede joins and later clauses");
          }
          phase = 1;
          from.add(one(operation, "FROM"));
          index++;
        } else if (isJoin(kind)) {
          if (phase > 1 || from.isEmpty()) {
            throw invalid(name, "JOIN requires preceding FROM sources and must precede later clauses");
          }
          // Phase stays 1, so more joins may follow; joinStarted is what bars any later FROM.
          phase = 1;
          joinStarted = true;
          Object table = one(operation, name);
          index++;
          // The operation right after the join must be its ON marker; a join that ends the list or
          // is followed by anything else is rejected.
          if (index >= operations.size() || operations.get(index).getKind() != Template.Operation.Kind.ON) {
            throw invalid(name, "JOIN is missing its ON condition");
          }
          // findConditionEnd only locates where the ON condition stops, at the next join or clause
          // start; the sublist, starting with the ON marker, is parsed later. Example: [FROM A,
          // JOIN B, ON, EQ, JOIN C, ON, EQ] gives the first join the sublist [ON, EQ] and resumes
          // at JOIN C.
          int conditionEnd = findConditionEnd(operations, index);
          joins.add(new Join(kind, table, new ArrayList<>(operations.subList(index, conditionEnd))));
          index = conditionEnd;
        } else {
          // Phase 0 here covers the comparisons and AND/OR operations that continue a WHERE or
          // HAVING condition; they stay in place for parseCondition. Any other phase-0 operation
          // is rejected later by renderTrailing or parseCondition.
          int operationPhase = selectPhase(kind);
          if (operationPhase == 0) {
            trailing.add(operation);
            index++;
            continue;
          }
          // Equal phases pass, which permits repeated GROUP BY and ORDER BY operations; the flags
          // below catch repeats that are not allowed. Example: WHERE, ORDER BY, GROUP BY fails
          // here because GROUP BY (3) is below the current phase 5.
          if (operationPhase < phase) {
            throw invalid(name, "clause appears out of SELECT order");
          }
          if (kind == Template.Operation.Kind.WHERE && whereSeen) {
            throw invalid(name, "WHERE may appear only once");
          }
          if (kind == Template.Operation.Kind.GROUP_BY && havingSeen) {
            throw invalid(name, "GROUP BY must precede HAVING");
          }
          // HAVING is accepted only after a GROUP BY, so a HAVING without grouping is rejected.
          if (kind == Template.Operation.Kind.HAVING && (!groupSeen || havingSeen)) {
            throw invalid(name, "HAVING requires a preceding GROUP BY and may appear only once");
          }
          if (isThenBy(kind) && !orderSeen) {
            throw invalid(name, "thenBy requires a preceding ORDER BY");
          }
          // After the first thenBy no further ORDER BY is accepted, so ORDER BY items come first
          // and thenBy items follow them.
          if (isOrderBy(kind) && thenSeen) {
            throw invalid(name, "ORDER BY cannot follow thenBy");
          }
          // The flags are updated only after all checks pass, so each check sees the state as it
          // was before this operation.
          whereSeen |= kind == Template.Operation.Kind.WHERE;
          groupSeen |= kind == Template.Operation.Kind.GROUP_BY;
          havingSeen |= kind == Template.Operation.Kind.HAVING;
          orderSeen |= isOrderBy(kind);
          thenSeen |= isThenBy(kind);
          phase = operationPhase;
          trailing.add(operation);
          index++;
        }
      }
      // A SELECT with sources but no projection item is rejected, while a projection without FROM
      // is allowed and renders as a bare SELECT list.
      if (projection.isEmpty()) {
        throw invalid("SELECT", "projection is missing");
      }

      sql.append("SELECT ");
      if (distinct) {
        sql.append("DISTINCT ");
      }
      // Items render at precedence 0, so a top-level item is not wrapped in parentheses.
      renderCommaSeparated(projection, this::renderSelectItem);

      if (!from.isEmpty()) {
        sql.append(" FROM ");
        if (!joins.isEmpty()) {
          // Keep joins bound to their immediate FROM source.  With one source,
          // joining directly is enough.  With multiple sources, they are
          // combined with CROSS JOIN inside parentheses so that the joins
          // apply to the whole combination.
          if (from.size() != 1) {
            // Example: FROM A, FROM B, JOIN C with its ON renders FROM (A CROSS JOIN B) INNER JOIN
            // C ON followed by the condition.
            sql.append('(');
            for (int i = 0; i < from.size(); i++) {
              if (i > 0) {
                sql.append(" CROSS JOIN ");
              }
              renderTable(from.get(i));
            }
            sql.append(')');
          } else {
            renderTable(from.get(0));
          }
          for (Join join : joins) {
            // The JOIN kind renders as INNER JOIN; LEFT_JOIN is the only other kind a Join holds,
            // since isJoin admits just these two.
            sql.append(join.operation == Template.Operation.Kind.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
            renderTable(join.table);
            // The sublist begins with the ON marker at index 0. Passing true lets a join end the
            // parse, and the whole sublist must be consumed because findConditionEnd already cut
            // it at the next join or clause.
            ConditionResult condition = parseCondition(join.condition, 0, true);
            if (condition.nextIndex != join.condition.size()) {
              throw invalid(join.operation.getDescription(), "unexpected operation after ON condition");
            }
            sql.append(" ON ").append(condition.sql);
          }
        } else {
          // Without joins, the sources are listed comma-separated in the order their FROM
          // operations appeared.
          renderCommaSeparated(from, this::renderTable);
        }
      } else if (!joins.isEmpty()) {
        throw invalid("JOIN", "a JOIN requires a FROM source");
      }
      renderTrailing(trailing);
    }

    /**
     * Writes WHERE, GROUP BY, HAVING and ORDER BY from the trailing operations, whose order
     * renderSelect has already checked. A condition marker moves index past its whole condition;
     * every other operation moves it by one.
     */
    private void renderTrailing(List<Template.Operation> operations) {
      int index = 0;
      while (index < operations.size()) {
        Template.Operation operation = operations.get(index);
        Template.Operation.Kind kind = operation.getKind();
        String name = kind.getDescription();
        if (kind == Template.Operation.Kind.WHERE || kind == Template.Operation.Kind.HAVING) {
          ConditionResult condition = parseCondition(operations, index, false);
          sql.append(kind == Template.Operation.Kind.WHERE ? " WHERE " : " HAVING ").append(condition.sql);
          index = condition.nextIndex;
        } else if (kind == Template.Operation.Kind.GROUP_BY) {
          // Repeated group-by operations describe multiple expressions in the same list.
          sql.append(hasGroupByBefore(operations, index) ? ", " : " GROUP BY ");
          // One GROUP BY operation may carry several expressions; each renders at precedence 0.
          renderCommaSeparated(operands(operation, "GROUP BY"), value -> renderExpression(value, 0, false));
          index++;
        } else if (kind == Template.Operation.Kind.ORDER_BY) {
          // The first ORDER BY opens the clause and later ones continue it with a comma. Example:
          // ORDER BY a followed by ORDER BY DESC b renders ORDER BY a ASC, b DESC.
          sql.append(index > 0 && hasOrderByBefore(operations, index) ? ", " : " ORDER BY ");
          renderOrderItem(one(operation, "ORDER BY"));
          index++;
        } else if (kind == Template.Operation.Kind.ORDER_BY_DESC) {
          sql.append(index > 0 && hasOrderByBefore(operations, index) ? ", " : " ORDER BY ");
          renderExpression(one(operation, "ORDER BY"), 0, false);
          sql.append(" DESC");
          index++;
        } else if (kind == Template.Operation.Kind.THEN_BY) {
          // thenBy continues the list with a comma without looking back, which holds because
          // renderSelect required an earlier ORDER BY.
          sql.append(", ");
          renderOrderItem(one(operation, "ORDER BY"));
          index++;
        } else if (kind == Template.Operation.Kind.THEN_BY_DESC) {
          sql.append(", ");
          renderExpression(one(operation, "ORDER BY"), 0, false);
          sql.append(" DESC");
          index++;
        } else {
          throw invalid(name, "operation is not valid in a SELECT clause");
        }
      }
    }

    /**
     * Linear scan over the earlier trailing operations; ORDER BY and thenBy kinds both count.
     */
    private boolean hasOrderByBefore(List<Template.Operation> operations, int index) {
      for (int i = 0; i < index; i++) {
        Template.Operation.Kind kind = operations.get(i).getKind();
        if (isOrderBy(kind) || isThenBy(kind)) {
          return true;
        }
      }
      return false;
    }

    private boolean hasGroupByBefore(List<Template.Operation> operations, int index) {
      for (int i = 0; i < index; i++) {
        if (operations.get(i).getKind() == Template.Operation.Kind.GROUP_BY) {
          return true;
        }
      }
      return false;
    }

    /**
     * Parses a condition that starts at a marker (WHERE, HAVING, ON or a connector) and returns
     * the rendered text plus the index of the first operation not consumed. A marker either
     * carries one SQLCondition operand or has none and is followed by a recorded comparison, which
     * it then consumes as well. With joinCondition true, a following join also ends the condition.
     */
    private ConditionResult parseCondition(List<Template.Operation> operations, int markerIndex, boolean joinCondition) {
      Template.Operation marker = operations.get(markerIndex);
      String markerName = marker.getKind().getDescription();
      List<String> terms = new ArrayList<>();
      List<String> connectors = new ArrayList<>();
      // Example: [WHERE, EQ, AND(cond)] starts at 1, steps past EQ to 2 because WHERE is bare,
      // then the AND carries its own condition, so the loop ends at 3.
      int index = markerIndex + 1;
      terms.add(renderConditionTerm(marker, operations, index, markerName));
      if (marker.getOperands().length == 0) {
        index++;
      }

      while (index < operations.size()) {
        Template.Operation operation = operations.get(index);
        Template.Operation.Kind kind = operation.getKind();
        String name = kind.getDescription();
        // A clause start ends the condition without error; any other operation that is not a
        // connector is rejected.
        if (isClauseStart(kind) || joinCondition && isJoin(kind)) {
          break;
        }
        if (kind != Template.Operation.Kind.AND && kind != Template.Operation.Kind.OR) {
          throw invalid(markerName, "unexpected operation " + name + " in condition");
        }
        connectors.add(kind == Template.Operation.Kind.AND ? "AND" : "OR");
        terms.add(renderConditionTerm(operation, operations, index + 1, markerName));
        // A bare connector also consumes the comparison after it, hence the step of 2.
        index += operation.getOperands().length == 0 ? 2 : 1;
      }

      // Terms are joined in recorded order with no added parentheses, so mixed connectors bind by
      // SQL's usual precedence, AND before OR.
      StringBuilder result = new StringBuilder(terms.get(0));
      for (int i = 0; i < connectors.size(); i++) {
        result.append(' ').append(connectors.get(i)).append(' ').append(terms.get(i + 1));
      }
      return new ConditionResult(result.toString(), index);
    }

    private String renderConditionTerm(Template.Operation operation, List<Template.Operation> operations,
        int followingIndex, String clause) {
      Object[] operands = operation.getOperands();
      // A structured condition renders against parent precedence 3, so a top-level OR (1) or AND
      // (2) gets parentheses while NOT and comparisons do not. Example: WHERE x = ? followed by
      // AND(a = ? OR b = ?) renders x = ? AND (a = ? OR b = ?).
      if (operands.length == 1 && operands[0] instanceof SQLCondition) {
        return renderCondition((SQLCondition) operands[0], 3);
      }
      if (operands.length != 0) {
        throw invalid(clause, "condition marker has invalid operands");
      }
      // A bare marker at the end of the list, such as a trailing AND, has no comparison to render.
      if (followingIndex >= operations.size()) {
        throw invalid(clause, "comparison is missing");
      }
      Template.Operation comparison = operations.get(followingIndex);
      if (!isComparison(comparison.getKind())) {
        throw invalid(clause, "expected a comparison but found " + comparison.getKind().getDescription());
      }
      return renderRecordedComparison(comparison);
    }

    /**
     * Renders one recorded comparison. The operand count depends on the kind: BETWEEN takes the
     * tested value and two bounds, IS NULL and IS NOT NULL take only the tested value, and the
     * rest take two.
     */
    private String renderRecordedComparison(Template.Operation operation) {
      Object[] operands = operation.getOperands();
      Template.Operation.Kind kind = operation.getKind();
      int expected = kind == Template.Operation.Kind.BETWEEN ? 3
          : kind == Template.Operation.Kind.IS_NULL || kind == Template.Operation.Kind.IS_NOT_NULL ? 1 : 2;
      requireArity(operation, expected);
      StringBuilder result = new StringBuilder();
      IDBField leftField = fieldOf(operands[0]);
      IDBField rightField = expected > 1 ? fieldOf(operands[1]) : null;
      // The left operand receives an inferred field only when it is not itself a column and the
      // right side is. For "? = T.X" the placeholder gets the type of X; for "T.X = ?" the type
      // flows to the right operand through appendConditionOperator instead.
      // Operands render above comparison precedence 4, so a condition operand keeps its parentheses.
      renderExpression(operands[0], 5, false, result, leftField == null ? rightField : null);
      appendConditionOperator(result, kind, operands, 1);
      return result.toString();
    }

    /**
     * Writes the operator and right-hand operands after the left operand is already rendered.
     * Right operands are typed from the left operand's field when it has one, so in T.X BETWEEN ?
     * AND ? both placeholders get the type of X.
     */
    private void appendConditionOperator(StringBuilder target, Template.Operation.Kind kind,
        Object[] operands, int firstRight) {
      switch (kind) {
        case BETWEEN:
          target.append(" BETWEEN ");
          renderExpression(operands[firstRight], 5, false, target, fieldOf(operands[0]));
          target.append(" AND ");
          renderExpression(operands[firstRight + 1], 5, false, target, fieldOf(operands[0]));
          break;
        // IN takes one right operand: a subquery, which must project one column, or a list of
        // values.
        case IN:
          target.append(" IN ");
          if (operands[firstRight] instanceof SQLSubSelect) {
            renderSubqueryOperand(operands[firstRight], target);
          } else {
            renderInValues(operands[firstRight], operands[0], target);
          }
          break;
        case IS_NULL:
          target.append(" IS NULL");
          break;
        case IS_NOT_NULL:
          target.append(" IS NOT NULL");
          break;
        default:
          // The remaining kinds are binary and use the operator text their kind supplies.
          target.append(' ').append(kind.getSqlOperator()).append(' ');
          renderExpression(operands[firstRight], 5, false, target, fieldOf(operands[0]));
          break;
      }
    }

    /**
     * Same rendering as the overload above, for the Expression model where IN is split into
     * subquery and value-list kinds; IN_SUBQUERY still rejects an operand that is not a subquery.
     */
    private void appendConditionOperator(StringBuilder target, Expression.Kind kind, Object[] operands,
        int firstRight) {
      switch (kind) {
        case BETWEEN:
          target.append(" BETWEEN ");
          renderExpression(operands[firstRight], 5, false, target, fieldOf(operands[0]));
          target.append(" AND ");
          renderExpression(operands[firstRight + 1], 5, false, target, fieldOf(operands[0]));
          break;
        case IS_NULL:
          target.append(" IS NULL");
          break;
        case IS_NOT_NULL:
          target.append(" IS NOT NULL");
          break;
        case IN_SUBQUERY:
          target.append(" IN ");
          renderSubqueryOperand(operands[firstRight], target);
          break;
        case IN_VALUES:
          target.append(" IN ");
          renderInValues(operands[firstRight], operands[0], target);
          break;
        default:
          target.append(' ').append(kind.getSqlOperator()).append(' ');
          renderExpression(operands[firstRight], 5, false, target, fieldOf(operands[0]));
          break;
      }
    }

    /**
     * Finds the schema field whose type a neighbouring placeholder can borrow: a field itself, the
     * column of a column reference, or, through ABS, the field of its first operand. Any other
     * value gives null and leaves the placeholder untyped. Example: in ABS(T.X) > ? the
     * placeholder gets the type of X.
     */
    private IDBField fieldOf(Object value) {
      if (value instanceof IDBField) {
        return (IDBField) value;
      }
      if (value instanceof SQLColumnRef) {
        return ((SQLColumnRef) value).getColumn();
      }
      if (value instanceof Expression && ((Expression) value).getKind() == Expression.Kind.ABS) {
        List<Object> operands = ((Expression) value).getOperands();
        return operands.isEmpty() ? null : fieldOf(operands.get(0));
      }
      return null;
    }

    /**
     * An empty or non-list value is rejected before any text is written. Each element renders at
     * precedence 0 and is typed from the left operand, so T.X IN (?, ?) records two occurrences
     * with the type of X.
     */
    private void renderInValues(Object value, Object left, StringBuilder target) {
      if (!(value instanceof List<?>) || ((List<?>) value).isEmpty()) {
        throw invalid("IN", "expected a non-empty value list");
      }
      target.append('(');
      List<?> values = (List<?>) value;
      for (int i = 0; i < values.size(); i++) {
        if (i > 0) {
          target.append(", ");
        }
        renderExpression(values.get(i), 0, false, target, fieldOf(left));
      }
      target.append(')');
    }

    /**
     * Wraps the subquery in parentheses and requires its projection to be exactly one column, as
     * counted by projectionWidth.
     */
    private void renderSubqueryOperand(Object operand, StringBuilder target) {
      if (!(operand instanceof SQLSubSelect)) {
        throw invalid("IN", "expected a SELECT subquery");
      }
      target.append('(');
      renderSubquery((SQLSubSelect) operand, target, "IN subquery");
      target.append(')');
    }

    /**
     * Accepts these shapes: VALUES alone, which targets every table column in table order; COLUMNS
     * followed by VALUES or by one INSERT_SELECT; or SET operations each pairing a column with a
     * value. The loop only gathers operands and checks the mix; counts, duplicates and rendering
     * are handled after it.
     */
    private void renderInsert(Template definition) {
      IDBTable table = definition.getTable();
      List<Template.Operation> operations = operations(definition);
      List<IDBField> columns = new ArrayList<>();
      List<Object> values = new ArrayList<>();
      boolean explicitColumns = false;
      boolean assignments = false;
      boolean valuesStarted = false;
      Template selectSource = null;
      for (Template.Operation operation : operations) {
        switch (operation.getKind()) {
          case COLUMNS:
            if (valuesStarted || assignments) {
              throw invalid("INSERT columns", "columns must be specified once before values");
            }
            // Columns may be spread over several COLUMNS operations before the values; each must
            // belong to the target table.
            explicitColumns = true;
            for (Object column : operands(operation, "INSERT columns")) {
              columns.add(field(column, table, "INSERT column"));
            }
            break;
          case VALUES:
            if (assignments || selectSource != null) {
              throw invalid("INSERT values", "values cannot be mixed with assignments");
            }
            valuesStarted = true;
            // Several VALUES operations likewise concatenate into one value row.
            values.addAll(operands(operation, "INSERT values"));
            break;
          case INSERT_SELECT:
            if (!explicitColumns || assignments || valuesStarted || selectSource != null) {
              throw invalid("INSERT SELECT",
                  "a SELECT source requires one explicit column list and cannot be mixed with values or assignments");
            }
            Object source = one(operation, "INSERT SELECT");
            if (!(source instanceof Template.SelectSubquery)) {
              throw invalid("INSERT SELECT", "expected a SELECT definition");
            }
            // Only the source template is kept; its projection count is checked against the column
            // list after the loop.
            selectSource = ((Template.SelectSubquery) source).getTemplate();
            break;
          case SET:
            // SET fills columns and values in pairs, so their counts always match for this form.
            if (valuesStarted || explicitColumns) {
              throw invalid("INSERT assignment", "assignment form cannot be mixed with columns or values");
            }
            assignments = true;
            Object[] assignment = operation.getOperands();
            requireArity(operation, 2);
            columns.add(field(assignment[0], table, "INSERT assignment target"));
            values.add(assignment[1]);
            break;
          default:
            throw invalid(operation.getKind().getDescription(), "operation is not valid in INSERT");
        }
      }
      // A column list with neither values nor a SELECT source is rejected here too.
      if (values.isEmpty() && selectSource == null) {
        throw invalid("INSERT", "values are missing");
      }
      // Example: for a table with fields A, B and C, one VALUES operation with three operands
      // renders INSERT INTO T VALUES with the three values matched to A, B and C by position.
      if (!explicitColumns && !assignments) {
        for (IDBField field : table.getFields()) {
          columns.add(field);
        }
        if (values.size() != columns.size()) {
          throw invalid("INSERT values",
              "value count " + values.size() + " does not match table column count " + columns.size());
        }
      } else if (selectSource == null && columns.size() != values.size()) {
        throw invalid("INSERT values",
            "value count " + values.size() + " does not match column count " + columns.size());
      }
      // Duplicates are found by identity; with implicit columns the table's own field list is what
      // gets checked.
      ensureUnique(columns, "INSERT columns");

      sql.append("INSERT INTO ");
      renderTable(table);
      // The column list is written only when columns were given explicitly or by assignment; the
      // implicit form relies on table order.
      if (explicitColumns || assignments) {
        sql.append(" (");
        renderCommaSeparated(columns, this::renderColumnName);
        sql.append(')');
      }
      // The source renders into this same Renderer, so its text and placeholders follow the INSERT
      // prefix directly.
      if (selectSource != null) {
        int projectionCount = 0;
        // Counts PROJECTION operations, each of which renderSelect requires to carry one item.
        for (Template.Operation operation : operations(selectSource)) {
          if (operation.getKind() == Template.Operation.Kind.PROJECTION) {
            projectionCount++;
          }
        }
        if (projectionCount != columns.size()) {
          throw invalid("INSERT SELECT", "source projection count " + projectionCount
              + " does not match target column count " + columns.size());
        }
        sql.append(' ');
        renderSelect(selectSource);
      } else {
        sql.append(" VALUES (");
        for (int i = 0; i < values.size(); i++) {
          if (i > 0) {
            sql.append(", ");
          }
          // Each value is typed from the column at the same position, so a parameter in the second
          // position gets the second column's type.
          renderExpression(values.get(i), 0, false, sql, columns.get(i));
        }
        sql.append(')');
      }
    }

    /**
     * SET operations must all come before the first WHERE and anything else before it is rejected;
     * from the WHERE on, parseCondition must consume the list to its end.
     */
    private void renderUpdate(Template definition) {
      IDBTable table = definition.getTable();
      List<Template.Operation> operations = operations(definition);
      List<Assignment> assignments = new ArrayList<>();
      int whereIndex = -1;
      for (int i = 0; i < operations.size(); i++) {
        Template.Operation operation = operations.get(i);
        if (operation.getKind() == Template.Operation.Kind.SET) {
          Object[] values = operation.getOperands();
          requireArity(operation, 2);
          assignments.add(
              new Assignment(field(values[0], table, "UPDATE assignment target"), values[1]));
        } else if (operation.getKind() == Template.Operation.Kind.WHERE) {
          whereIndex = i;
          // Stopping here leaves the rest, including any SET after the WHERE, to parseCondition,
          // which rejects operations it does not expect.
          break;
        } else {
          throw invalid(operation.getKind().getDescription(), "operation is not valid in UPDATE");
        }
      }
      if (assignments.isEmpty()) {
        throw invalid("UPDATE", "at least one assignment is required");
      }
      List<IDBField> columns = new ArrayList<>();
      for (Assignment assignment : assignments) {
        columns.add(assignment.column);
      }
      ensureUnique(columns, "UPDATE assignments");

      sql.append("UPDATE ");
      renderTable(table);
      sql.append(" SET ");
      for (int i = 0; i < assignments.size(); i++) {
        if (i > 0) {
          sql.append(", ");
        }
        Assignment assignment = assignments.get(i);
        renderColumnName(assignment.column);
        sql.append(" = ");
        // Values render at precedence 4, so AND, OR, NOT and fragment expressions get parentheses
        // while comparisons and arithmetic do not; a parameter value takes the target column's
        // type.
        renderExpression(assignment.value, 4, false, sql, assignment.column);
      }
      if (whereIndex >= 0) {
        ConditionResult condition = parseCondition(operations, whereIndex, false);
        if (condition.nextIndex != operations.size()) {
          throw invalid("UPDATE", "unexpected operation after WHERE condition");
        }
        sql.append(" WHERE ").append(condition.sql);
      }
    }

    /**
     * With no operations this renders a DELETE without WHERE, which removes every row; otherwise
     * the list must be exactly one WHERE condition that parseCondition consumes completely.
     */
    private void renderDelete(Template definition) {
      IDBTable table = definition.getTable();
      List<Template.Operation> operations = operations(definition);
      sql.append("DELETE FROM ");
      renderTable(table);
      if (!operations.isEmpty()) {
        if (operations.size() == 0
            || operations.get(0).getKind() != Template.Operation.Kind.WHERE) {
          throw invalid("DELETE", "only a WHERE condition is supported");
        }
        ConditionResult condition = parseCondition(operations, 0, false);
        if (condition.nextIndex != operations.size()) {
          throw invalid("DELETE", "unexpected operation after WHERE condition");
        }
        sql.append(" WHERE ").append(condition.sql);
      }
    }

    private void renderSubquery(SQLSubSelect subSelect, StringBuilder target) {
      renderSubquery(subSelect, target, null);
    }

    /**
     * Only Template-backed subqueries are supported. When singleColumnContext is set, the
     * projection width is checked first and the context names the construct in the error.
     */
    private void renderSubquery(SQLSubSelect subSelect, StringBuilder target, String singleColumnContext) {
      if (!(subSelect instanceof Template.SelectSubquery)) {
        throw invalid("subquery", "unsupported SQLSubSelect implementation "
            + subSelect.getClass().getName());
      }
      Template definition = ((Template.SelectSubquery) subSelect).getTemplate();
      if (singleColumnContext != null) {
        validateSingleColumnProjection(definition, singleColumnContext);
      }
      // A separate Renderer compiles the subquery so its text can be spliced in whole; its
      // occurrences are appended right after, matching their placeholders because nothing else is
      // written in between.
      Renderer nested = new Renderer(adapter);
      target.append(nested.compile(definition).getSQL());
      occurrences.addAll(nested.occurrences);
    }

    /**
     * A width of -1 means projectionWidth could not work it out, and is reported as unknown rather
     * than as a count.
     */
    private void validateSingleColumnProjection(Template definition, String context) {
      int width = projectionWidth(definition);
      if (width != 1) {
        String actualWidth = width < 0 ? "unknown" : String.valueOf(width);
        throw invalid(context, "expected exactly one projected column but found " + actualWidth);
      }
    }

    /** Counts the columns produced by a statically known SELECT projection; -1 when unknown. */
    private int projectionWidth(Template definition) {
      // All projection operands and all FROM and join sources are gathered from the whole
      // operation list; their order does not affect the width.
      List<Object> projections = new ArrayList<>();
      List<Object> sources = new ArrayList<>();
      for (Template.Operation operation : definition.getOperations()) {
        switch (operation.getKind()) {
          case PROJECTION:
            Collections.addAll(projections, operation.getOperands());
            break;
          case FROM:
          case JOIN:
          case LEFT_JOIN:
            // A source operation without exactly one operand makes the width unknown instead of
            // raising an error here.
            Object[] operands = operation.getOperands();
            if (operands.length != 1) {
              return -1;
            }
            sources.add(operands[0]);
            break;
          default:
            // Predicates, ordering, and grouping do not change the projected width.
        }
      }
      if (projections.isEmpty()) {
        return -1;
      }
      int width = 0;
      for (Object projection : projections) {
        int itemWidth = projectionItemWidth(projection, sources);
        // If adding itemWidth would pass Integer.MAX_VALUE the width is reported as unknown
        // instead of overflowing.
        if (itemWidth < 0 || width > Integer.MAX_VALUE - itemWidth) {
          return -1;
        }
        width += itemWidth;
      }
      return width;
    }

    /**
     * An alias has the width of what it names; T.* has the field count of T; a bare * sums the
     * field counts of every FROM and join source, for example 2 + 3 = 5 for FROM A JOIN B. Other
     * expressions, column references and fields count 1, and anything else is unknown (-1).
     */
    private int projectionItemWidth(Object item, List<Object> sources) {
      if (item instanceof Expression) {
        Expression expression = (Expression) item;
        List<Object> operands = expression.getOperands();
        if (expression.getKind() == Expression.Kind.ALIAS) {
          return operands.isEmpty() ? -1 : projectionItemWidth(operands.get(0), sources);
        }
        if (expression.getKind() == Expression.Kind.ALL) {
          if (operands.size() != 1) {
            return -1;
          }
          Object tableRef = operands.get(0);
          if (tableRef != null) {
            return tableWidth(tableRef);
          }
          if (sources.isEmpty()) {
            return -1;
          }
          int width = 0;
          for (Object source : sources) {
            int sourceWidth = tableWidth(source);
            if (sourceWidth < 0 || width > Integer.MAX_VALUE - sourceWidth) {
              return -1;
            }
            width += sourceWidth;
          }
          return width;
        }
        return 1;
      }
      if (item instanceof SQLColumnRef || item instanceof IDBField) {
        return 1;
      }
      return -1;
    }

    /**
     * Reads the field count of a table, or of a table reference's table; a missing table or a
     * negative count gives -1.
     */
    private int tableWidth(Object tableReference) {
      IDBTable table;
      if (tableReference instanceof SQLTableRef) {
        table = ((SQLTableRef) tableReference).getTable();
      } else if (tableReference instanceof IDBTable) {
        table = (IDBTable) tableReference;
      } else {
        return -1;
      }
      if (table == null) {
        return -1;
      }
      int fieldCount = table.getFieldCount();
      return fieldCount < 0 ? -1 : fieldCount;
    }

    /**
     * Only SQLSelectItem values may be projected; the item renders at precedence 0 and so is not
     * parenthesised.
     */
    private void renderSelectItem(Object item) {
      if (!(item instanceof SQLSelectItem)) {
        throw invalid("projection", "unsupported projection item " + typeName(item));
      }
      renderExpression(item, 0, false);
    }

    /**
     * An explicit order item must use exactly ASC or DESC, compared case-sensitively; a plain
     * expression gets an explicit ASC.
     */
    private void renderOrderItem(Object item) {
      if (item instanceof Expression.SQLOrderItemImpl) {
        Expression.SQLOrderItemImpl order = (Expression.SQLOrderItemImpl) item;
        if (!"ASC".equals(order.getDirection()) && !"DESC".equals(order.getDirection())) {
          throw invalid("ORDER BY", "unsupported direction " + order.getDirection());
        }
        renderExpression(order.getExpression(), 0, false);
        sql.append(' ').append(order.getDirection());
      } else if (item instanceof SQLExpression) {
        renderExpression(item, 0, false);
        sql.append(" ASC");
      } else {
        throw invalid("ORDER BY", "unsupported ordering item " + typeName(item));
      }
    }

    /**
     * Renders the internal expression model. Expression kinds without an explicit SQL form are rejected
     * rather than rendered generically.
     */
    private void renderExpression(Object value, int parentPrecedence, boolean right) {
      renderExpression(value, parentPrecedence, right, sql);
    }

    private void renderExpression(Object value, int parentPrecedence, boolean right, StringBuilder target) {
      renderExpression(value, parentPrecedence, right, target, null);
    }

    /**
     * Leaf values (parameters, column references, fields, fragments, subqueries) are handled
     * first; Expression nodes get parentheses from their precedence. inferredField only affects a
     * parameter leaf and is not passed into nested expressions.
     */
    private void renderExpression(Object value, int parentPrecedence, boolean right, StringBuilder target,
        IDBField inferredField) {
      // The '?' and its occurrence are written together, which keeps placeholder positions and the
      // occurrence list aligned; without a field the occurrence carries a null type.
      if (value instanceof SQLParameter) {
        target.append('?');
        DBType inferredType = inferredField == null ? null : inferredField.getType();
        occurrences.add(new ParameterOccurrence((SQLParameter) value, inferredType));
        return;
      }
      if (value instanceof SQLColumnRef) {
        renderColumn((SQLColumnRef) value, target);
        return;
      }
      if (value instanceof IDBField) {
        renderColumnName(value, target);
        return;
      }
      if (value instanceof SQLFragment) {
        renderFragment((SQLFragment) value, target);
        return;
      }
      // A subquery given directly as a value gets parentheses but no single-column check, unlike
      // SCALAR_SUBQUERY.
      if (value instanceof SQLSubSelect) {
        target.append('(');
        renderSubquery((SQLSubSelect) value, target);
        target.append(')');
        return;
      }
      if (!(value instanceof Expression)) {
        throw invalid("expression", "unsupported expression " + typeName(value));
      }

      Expression expression = (Expression) value;
      Expression.Kind operation = expression.getKind();
      String operationName = operation.getDescription();
      List<Object> operands = expression.getOperands();
      int precedence = precedence(operation);
      // Parentheses are added when this node binds less tightly than its parent, or when it is the
      // right operand of arithmetic with equal precedence. Example: a - (b - c) keeps them, (a -
      // b) - c renders as a - b - c, and (a + b) * c keeps them because ADD (5) is below MULTIPLY
      // (6).
      boolean parentheses = precedence < parentPrecedence
          || right && precedence == parentPrecedence && isArithmetic(operation);
      if (parentheses) {
        target.append('(');
      }

      // Kinds without a case here, including PARAMETER, are rejected by the default branch.
      switch (operation) {
        case COLUMN:
          // The second operand is the table reference used as qualifier; null renders the bare
          // column name.
          if (operands.size() != 2 || !(operands.get(0) instanceof IDBField)) {
            throw invalid("COLUMN", "expected a schema field and optional table reference");
          }
          SQLTableRef tableRef = (SQLTableRef) operands.get(1);
          renderColumn((IDBField) operands.get(0), tableRef, target);
          break;
        case ALL:
          if (operands.size() != 1) {
            throw invalid("ALL", "expected an optional table reference");
          }
          // A null operand renders a bare *; a table reference renders its alias or table name
          // followed by .*.
          if (operands.get(0) != null) {
            if (!(operands.get(0) instanceof SQLTableRef)) {
              throw invalid("ALL", "expected a table reference");
            }
            renderTableQualifier((SQLTableRef) operands.get(0), target);
            target.append('.');
          }
          target.append('*');
          break;
        case ALIAS:
          if (operands.size() != 2 || !(operands.get(1) instanceof String)) {
            throw invalid("AS", "expected an expression and result-column alias");
          }
          // The aliased expression renders at precedence 0, so it is not parenthesised, and the
          // alias is quoted by the adapter.
          renderExpression(operands.get(0), 0, false, target);
          target.append(" AS ").append(adapter.quoteIdentifier((String) operands.get(1)));
          break;
        // Literals are written into the SQL text instead of being bound, so they add no
        // occurrence.
        case LITERAL:
          if (operands.size() != 1) {
            throw invalid("LITERAL", "expected one literal value");
          }
          renderLiteral(operands.get(0), target);
          break;
        case SCALAR_SUBQUERY:
          requireExpressionArity(operation, operands, 1);
          if (!(operands.get(0) instanceof SQLSubSelect)) {
            throw invalid(operationName, "expected a SELECT subquery");
          }
          target.append('(');
          // A scalar subquery must project exactly one column, checked before rendering.
          renderSubquery((SQLSubSelect) operands.get(0), target, "scalar subquery");
          target.append(')');
          break;
        case EXISTS:
        case NOT_EXISTS:
          requireExpressionArity(operation, operands, 1);
          if (!(operands.get(0) instanceof SQLSubSelect)) {
            throw invalid(operationName, "expected a SELECT subquery");
          }
          // EXISTS and NOT EXISTS put no limit on the subquery's projection width.
          target.append(operation == Expression.Kind.NOT_EXISTS ? "NOT EXISTS (" : "EXISTS (");
          renderSubquery((SQLSubSelect) operands.get(0), target);
          target.append(')');
          break;
        case COUNT_ALL:
          requireExpressionArity(operation, operands, 0);
          target.append("COUNT(*)");
          break;
        case COUNT:
        case COUNT_DISTINCT:
        case MIN:
        case MAX:
        case SUM:
        case AVG:
          requireExpressionArity(operation, operands, 1);
          // COUNT_DISTINCT puts DISTINCT inside the call; for the other kinds the kind's
          // description is written as the function name.
          target.append(operation == Expression.Kind.COUNT_DISTINCT ? "COUNT(DISTINCT " : operationName + "(");
          renderExpression(operands.get(0), 0, false, target);
          target.append(')');
          break;
        case ABS:
          requireExpressionArity(operation, operands, 1);
          target.append("ABS(");
          renderExpression(operands.get(0), 0, false, target);
          target.append(')');
          break;
        case ADD:
        case SUBTRACT:
        case MULTIPLY:
        case DIVIDE:
          // The left operand renders without the right flag and the right operand with it, so only
          // the right side of equal-precedence arithmetic gets parentheses.
          requireExpressionArity(operation, operands, 2);
          renderExpression(operands.get(0), precedence, false, target);
          target.append(' ').append(operation.getSqlOperator()).append(' ');
          renderExpression(operands.get(1), precedence, true, target);
          break;
        case EQUALS:
        case NOT_EQUALS:
        case LESS_THAN:
        case LESS_THAN_OR_EQUAL:
        case GREATER_THAN:
        case GREATER_THAN_OR_EQUAL:
        case LIKE:
        case BETWEEN:
        case IS_NULL:
        case IS_NOT_NULL:
        case IN_SUBQUERY:
        case IN_VALUES:
          renderConditionExpression(operation, operands, target);
          break;
        case AND:
        case OR:
          // AND and OR also pass right=true, but since they are not arithmetic an equal-precedence
          // right operand stays bare: a AND (b AND c) renders as a AND b AND c.
          requireExpressionArity(operation, operands, 2);
          renderExpression(operands.get(0), precedence, false, target);
          target.append(operation == Expression.Kind.AND ? " AND " : " OR ");
          renderExpression(operands.get(1), precedence, true, target);
          break;
        case NOT:
          // The operand renders at NOT's precedence 3, so NOT a = ? needs no parentheses while NOT
          // (a OR b) keeps them.
          requireExpressionArity(operation, operands, 1);
          target.append("NOT ");
          renderExpression(operands.get(0), precedence, true, target);
          break;
        // FRAGMENT has precedence 0, so a fragment expression gets parentheses wherever the parent
        // precedence is above 0, such as inside arithmetic or a comparison.
        case FRAGMENT:
          requireExpressionArity(operation, operands, 1);
          if (!(operands.get(0) instanceof SQLFragment)) {
            throw invalid(operationName, "expected a structured SQL fragment");
          }
          renderFragment((SQLFragment) operands.get(0), target);
          break;
        default:
          throw invalid(operationName, "unknown expression operation");
      }
      if (parentheses) {
        target.append(')');
      }
    }

    /**
     * Counterpart of renderRecordedComparison for the Expression model: same operand counts, same
     * type inference for the left operand and the same precedence 5 for operands.
     */
    private void renderConditionExpression(Expression.Kind operation, List<Object> operands, StringBuilder target) {
      int arity = operation == Expression.Kind.BETWEEN ? 3
          : operation == Expression.Kind.IS_NULL || operation == Expression.Kind.IS_NOT_NULL ? 1 : 2;
      requireExpressionArity(operation, operands, arity);
      Object[] values = operands.toArray();
      IDBField leftField = fieldOf(values[0]);
      IDBField rightField = arity > 1 ? fieldOf(values[1]) : null;
      renderExpression(values[0], 5, false, target, leftField == null ? rightField : null);
      appendConditionOperator(target, operation, values, 1);
    }

    /**
     * Renders into a fresh builder so the caller can place the text; occurrences are still
     * recorded on this Renderer as it goes.
     */
    private String renderCondition(SQLCondition condition, int parentPrecedence) {
      StringBuilder result = new StringBuilder();
      renderExpression(condition, parentPrecedence, false, result);
      return result.toString();
    }

    private void renderFragment(SQLFragment fragment) {
      renderFragment(fragment, sql);
    }

    /**
     * Parts render in order: raw strings verbatim, tables through renderTable, parameters, fields
     * and expressions through renderExpression, and nested fragments recursively. Any other part
     * type is rejected.
     */
    private void renderFragment(SQLFragment fragment, StringBuilder target) {
      if (!(fragment instanceof Fragment)) {
        throw invalid("fragment", "unsupported SQLFragment implementation "
            + fragment.getClass().getName());
      }
      for (Object part : ((Fragment) fragment).getParts()) {
        if (part instanceof String) {
          String text = (String) part;
          // Raw text may not contain '?', because each placeholder must be written by
          // renderExpression together with its occurrence.
          if (text.indexOf('?') >= 0) {
            throw invalid("fragment",
                "raw SQL text must not contain '?'; represent parameter placeholders with SQL.param() and structured fragment parameter tokens");
          }
          target.append(text);
        } else if (part instanceof IDBTable || part instanceof SQLTableRef) {
          renderTable(part, target);
        } else if (part instanceof SQLParameter || part instanceof IDBField
            || part instanceof SQLExpression) {
          renderExpression(part, 0, false, target);
        } else if (part instanceof SQLFragment) {
          renderFragment((SQLFragment) part, target);
        } else {
          throw invalid("fragment", "unsupported structured part " + typeName(part));
        }
      }
    }

    /**
     * The adapter sees every value, null included, before any text is written.
     */
    private void renderLiteral(Object literal, StringBuilder target) {
      adapter.validateSQLLiteral(literal);
      if (literal == null) {
        target.append("NULL");
      } else if (literal instanceof String || literal instanceof Character) {
        // Single quotes are doubled, so it's renders as 'it''s'.
        String text = String.valueOf(literal).replace("'", "''");
        target.append('\'').append(text).append('\'');
      } else if (literal instanceof Boolean) {
        target.append(((Boolean) literal).booleanValue() ? "TRUE" : "FALSE");
      } else if (literal instanceof Byte || literal instanceof Short || literal instanceof Integer
          || literal instanceof Long || literal instanceof BigInteger || literal instanceof BigDecimal) {
        target.append(literal.toString());
      } else if (literal instanceof Float || literal instanceof Double) {
        // NaN and infinities are rejected; finite values use Java's toString, which may give
        // exponent form such as 1.0E10.
        double number = ((Number) literal).doubleValue();
        if (!Double.isFinite(number)) {
          throw invalid("LITERAL", "non-finite floating-point values are not portable SQL literals");
        }
        target.append(literal.toString());
      } else if (literal instanceof Date) {
        // java.sql.Date prints as yyyy-mm-dd and java.sql.Time as hh:mm:ss, written inside DATE
        // and TIME literals.
        target.append("DATE '").append(literal).append('\'');
      } else if (literal instanceof Time) {
        target.append("TIME '").append(literal).append('\'');
      } else if (literal instanceof Timestamp) {
        // Timestamp needs its own branch because it is not a java.sql.Date; its text is
        // quote-escaped like a string.
        target.append("TIMESTAMP '").append(literal.toString().replace("'", "''")).append('\'');
      } else {
        throw invalid("LITERAL", "unsupported literal type " + literal.getClass().getName());
      }
    }

    private void renderTable(Object value) {
      renderTable(value, sql);
    }

    /**
     * A table reference renders its quoted table name, a space and its quoted alias, with no AS
     * keyword.
     */
    private void renderTable(Object value, StringBuilder target) {
      if (value instanceof SQLTableRef) {
        SQLTableRef ref = (SQLTableRef) value;
        renderPhysicalTable(ref.getTable(), target);
        if (ref.getAlias() != null) {
          target.append(' ').append(adapter.quoteIdentifier(ref.getAlias()));
        }
      } else if (value instanceof IDBTable) {
        renderPhysicalTable((IDBTable) value, target);
      } else {
        throw invalid("table", "expected a schema table or table reference");
      }
    }

    /**
     * A null table fails here with NullPointerException instead of producing text.
     */
    private void renderPhysicalTable(IDBTable table, StringBuilder target) {
      Objects.requireNonNull(table, "table");
      target.append(adapter.quoteTableName(table));
    }

    /**
     * The alias is preferred, so a column of an aliased table is written as alias.column.
     */
    private void renderTableQualifier(SQLTableRef tableRef, StringBuilder target) {
      if (tableRef.getAlias() != null) {
        target.append(adapter.quoteIdentifier(tableRef.getAlias()));
      } else {
        renderPhysicalTable(tableRef.getTable(), target);
      }
    }

    private void renderColumn(SQLColumnRef column, StringBuilder target) {
      renderColumn(column.getColumn(), column.getTableRef(), target);
    }

    /**
     * The column must belong to the referenced table by identity and is then written as
     * qualifier.name; without a reference only the name is written.
     */
    private void renderColumn(IDBField column, SQLTableRef tableRef, StringBuilder target) {
      if (tableRef != null) {
        if (column.getTable() != tableRef.getTable()) {
          throw invalid("column", "column " + column.getName() + " does not belong to its table reference");
        }
        renderTableQualifier(tableRef, target);
        target.append('.');
      }
      renderColumnName(column, target);
    }

    private void renderColumnName(Object value) {
      renderColumnName(value, sql);
    }

    /**
     * Writes only the quoted field name, with no table qualifier.
     */
    private void renderColumnName(Object value, StringBuilder target) {
      if (!(value instanceof IDBField)) {
        throw invalid("column", "expected a schema field");
      }
      target.append(adapter.quoteIdentifier(((IDBField) value).getName()));
    }

    private void requireExpressionArity(Expression.Kind operation, List<Object> operands, int expected) {
      if (operands.size() != expected) {
        throw invalid(operation.getDescription(),
            "expected " + expected + " operands but found " + operands.size());
      }
    }

    /**
     * Writes to sql only, so it serves top-level lists; the callback renders each item into that
     * same buffer.
     */
    private void renderCommaSeparated(List<?> values, StringRenderer render) {
      for (int i = 0; i < values.size(); i++) {
        if (i > 0) {
          sql.append(", ");
        }
        render.render(values.get(i));
      }
    }

    /**
     * Clause order for SELECT after FROM; 0 marks operations that do not start a clause.
     */
    private static int selectPhase(Template.Operation.Kind kind) {
      if (kind == Template.Operation.Kind.WHERE) {
        return 2;
      }
      if (kind == Template.Operation.Kind.GROUP_BY) {
        return 3;
      }
      if (kind == Template.Operation.Kind.HAVING) {
        return 4;
      }
      if (isOrderBy(kind) || isThenBy(kind)) {
        return 5;
      }
      return 0;
    }

    /**
     * Returns the index just past a join's ON condition, using the same stepping as parseCondition
     * without rendering. Example: for [JOIN, ON, EQ, AND] with the ON at 1, the bare ON steps to
     * 3, the bare AND steps to 5, and the result is capped at the list size 4.
     */
    private static int findConditionEnd(List<Template.Operation> operations, int markerIndex) {
      int index = markerIndex + 1;
      if (operations.get(markerIndex).getOperands().length == 0) {
        index++;
      }
      while (index < operations.size()) {
        Template.Operation.Kind kind = operations.get(index).getKind();
        String name = kind.getDescription();
        if (isClauseStart(kind) || isJoin(kind)) {
          break;
        }
        if (kind != Template.Operation.Kind.AND && kind != Template.Operation.Kind.OR) {
          throw invalid("JOIN ON", "unexpected operation " + name + " in condition");
        }
        index += operations.get(index).getOperands().length == 0 ? 2 : 1;
      }
      // A bare marker or connector at the end lacks its comparison, which parseCondition reports.
      return Math.min(index, operations.size());
    }

    private static List<Template.Operation> operations(Template definition) {
      return definition.getOperations();
    }

    /**
     * Returns the single operand after checking that there is exactly one.
     */
    private static Object one(Template.Operation operation, String construct) {
      requireArity(operation, 1);
      return operation.getOperands()[0];
    }

    /**
     * Returns a mutable copy of the operands; an operation with none is rejected.
     */
    private static List<Object> operands(Template.Operation operation, String construct) {
      Object[] values = operation.getOperands();
      if (values.length == 0) {
        throw invalid(construct, "at least one operand is required");
      }
      List<Object> result = new ArrayList<>();
      Collections.addAll(result, values);
      return result;
    }

    private static void requireArity(Template.Operation operation, int expected) {
      if (operation.getOperands().length != expected) {
        throw invalid(operation.getKind().getDescription(),
            "expected " + expected + " operands but found " + operation.getOperands().length);
      }
    }

    /**
     * Membership is checked by identity with the target table, so a field from a different table
     * object with the same name is rejected.
     */
    private static IDBField field(Object value, IDBTable table, String construct) {
      if (!(value instanceof IDBField)) {
        throw invalid(construct, "expected a schema field");
      }
      IDBField field = (IDBField) value;
      if (field.getTable() != table) {
        throw invalid(construct,
            "column " + field.getName() + " does not belong to target table " + table.getName());
      }
      return field;
    }

    /**
     * Uses an identity set, so duplicates are detected by object, not by name.
     */
    private static void ensureUnique(List<IDBField> fields, String construct) {
      Set<IDBField> unique = Collections.newSetFromMap(new IdentityHashMap<>());
      for (IDBField field : fields) {
        if (!unique.add(field)) {
          throw invalid(construct, "duplicate column " + field.getName());
        }
      }
    }

    private static boolean isJoin(Template.Operation.Kind kind) {
      return kind == Template.Operation.Kind.JOIN || kind == Template.Operation.Kind.LEFT_JOIN;
    }

    private static boolean isClauseStart(Template.Operation.Kind kind) {
      return kind == Template.Operation.Kind.WHERE
          || kind == Template.Operation.Kind.GROUP_BY
          || kind == Template.Operation.Kind.HAVING
          || isOrderBy(kind)
          || isThenBy(kind);
    }

    private static boolean isOrderBy(Template.Operation.Kind kind) {
      return kind == Template.Operation.Kind.ORDER_BY || kind == Template.Operation.Kind.ORDER_BY_DESC;
    }

    private static boolean isThenBy(Template.Operation.Kind kind) {
      return kind == Template.Operation.Kind.THEN_BY || kind == Template.Operation.Kind.THEN_BY_DESC;
    }

    private static boolean isComparison(Template.Operation.Kind kind) {
      switch (kind) {
        case EQ:
        case NE:
        case LT:
        case LE:
        case GT:
        case GE:
        case LIKE:
        case BETWEEN:
        case IN:
        case IS_NULL:
        case IS_NOT_NULL:
          return true;
        default:
          return false;
      }
    }

    private static boolean isComparison(Expression.Kind kind) {
      switch (kind) {
        case EQUALS:
        case NOT_EQUALS:
        case LESS_THAN:
        case LESS_THAN_OR_EQUAL:
        case GREATER_THAN:
        case GREATER_THAN_OR_EQUAL:
        case LIKE:
        case BETWEEN:
        case IS_NULL:
        case IS_NOT_NULL:
        case IN_SUBQUERY:
        case IN_VALUES:
          return true;
        default:
          return false;
      }
    }

    private static boolean isArithmetic(Expression.Kind kind) {
      return kind == Expression.Kind.ADD
          || kind == Expression.Kind.SUBTRACT
          || kind == Expression.Kind.MULTIPLY
          || kind == Expression.Kind.DIVIDE;
    }

    /**
     * Higher numbers bind tighter. Kinds not listed get 10, above every parent precedence passed
     * in, so they are never parenthesised.
     */
    private static int precedence(Expression.Kind kind) {
      if (kind == Expression.Kind.FRAGMENT) {
        return 0;
      }
      if (kind == Expression.Kind.OR) {
        return 1;
      }
      if (kind == Expression.Kind.AND) {
        return 2;
      }
      if (kind == Expression.Kind.NOT) {
        return 3;
      }
      if (isComparison(kind) || kind == Expression.Kind.EXISTS || kind == Expression.Kind.NOT_EXISTS) {
        return 4;
      }
      if (kind == Expression.Kind.ADD || kind == Expression.Kind.SUBTRACT) {
        return 5;
      }
      if (kind == Expression.Kind.MULTIPLY || kind == Expression.Kind.DIVIDE) {
        return 6;
      }
      return 10;
    }

    private static String typeName(Object value) {
      return value == null ? "null" : value.getClass().getName();
    }

    /**
     * Builds the exception without throwing it, so callers write throw invalid(...) and the
     * compiler sees that the branch ends.
     */
    private static IllegalArgumentException invalid(String construct, String message) {
      return new IllegalArgumentException("Invalid SQL " + construct + ": " + message);
    }
  }

  /**
   * Callback for renderCommaSeparated; each implementation writes one item to the Renderer's sql.
   */
  @FunctionalInterface
  private interface StringRenderer {
    void render(Object item);
  }

  /**
   * A join gathered during the first pass of renderSelect: its kind, its table or table reference,
   * and its condition sublist starting with the ON marker.
   */
  private static final class Join {

    private final Template.Operation.Kind operation;

    private final Object table;

    private final List<Template.Operation> condition;

    public Join(Template.Operation.Kind operation, Object table, List<Template.Operation> condition) {
      this.operation = operation;
      this.table = table;
      this.condition = condition;
    }
  }

  /**
   * Rendered condition text plus the index of the first operation the condition did not consume;
   * callers use nextIndex to continue or to check that nothing follows.
   */
  private static final class ConditionResult {

    private final String sql;

    private final int nextIndex;

    public ConditionResult(String sql, int nextIndex) {
      this.sql = sql;
      this.nextIndex = nextIndex;
    }
  }

  /**
   * One UPDATE assignment: the target column, already checked to belong to the table, and the
   * value to render.
   */
  private static final class Assignment {

    private final IDBField column;

    private final Object value;

    public Assignment(IDBField column, Object value) {
      this.column = column;
      this.value = value;
    }
  }
}

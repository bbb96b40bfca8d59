/*
 * Builds SQL DML statements as chains of single-use step objects that share one State per
 * statement. Each entry point creates a State for the statement kind and table, registers its
 * first step as the active stage, and returns that step. Every step method first checks that its
 * step is still active, then logs one or more Template operations to the shared list, and either
 * returns itself or passes activity to a newly created next step. Calling a method on a step that
 * has been superseded throws IllegalStateException, so each chain has to be followed in a straight
 * line. build() on any buildable step turns the logged operations, in call order, into a Template.
 */
package org.eclipse.net4j.internal.db.dml.fluent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLOrderItem;
import org.eclipse.net4j.db.dml.SQLSelectItem;
import org.eclipse.net4j.db.dml.SQLSubSelect;
import org.eclipse.net4j.db.dml.SQLTableRef;
import org.eclipse.net4j.db.dml.fluent.SQLBuildStep;
import org.eclipse.net4j.db.dml.fluent.SQLComparisonStep;
import org.eclipse.net4j.db.dml.fluent.SQLDeleteStep;
import org.eclipse.net4j.db.dml.fluent.SQLDeleteWhereStep;
import org.eclipse.net4j.db.dml.fluent.SQLInStep;
import org.eclipse.net4j.db.dml.fluent.SQLInsertAssignmentStep;
import org.eclipse.net4j.db.dml.fluent.SQLInsertColumnsStep;
import org.eclipse.net4j.db.dml.fluent.SQLInsertSetStep;
import org.eclipse.net4j.db.dml.fluent.SQLInsertStartStep;
import org.eclipse.net4j.db.dml.fluent.SQLInsertValuesStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectBuildStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectFromStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectGroupByStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectHavingStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectJoinStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectJoinedStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectOrderByStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectProjectionStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectSourceStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectWhereStep;
import org.eclipse.net4j.db.dml.fluent.SQLUpdateAssignmentStep;
import org.eclipse.net4j.db.dml.fluent.SQLUpdateSetStep;
import org.eclipse.net4j.db.dml.fluent.SQLUpdateStartStep;
import org.eclipse.net4j.db.dml.fluent.SQLUpdateWhereStep;
import org.eclipse.net4j.internal.db.dml.Template;

/**
 * Fluent DML builder: the public entry points ({@link #select}, {@link #update}, {@link #insert}, {@link #delete}) and
 * the step classes of the select, update, insert and delete staircases.
 */
public final class Builder
{
  private Builder()
  {
  }

  /**
   * Projection items are logged first, in argument order, and a DISTINCT entry follows them when
   * distinct is true, so select(true, a, b) logs PROJECTION(a), PROJECTION(b), DISTINCT. The state
   * has no table; tables arrive later through from.
   */
  public static SQLSelectProjectionStep select(boolean distinct, SQLSelectItem first, SQLSelectItem... others)
  {
    Objects.requireNonNull(first, "first");
    var state = new State(Template.Kind.SELECT, null);
    var step = new SelectProjection(state);
    // start must run before the first add, because add rejects any stage that is not the active
    // one.
    state.start(step);
    state.add(step, Template.Operation.Kind.PROJECTION, first);
    // A null in others throws after the earlier items are already logged, and a null others array
    // throws when the loop starts.
    for (var other : others)
    {
      state.add(step, Template.Operation.Kind.PROJECTION, Objects.requireNonNull(other, "projection item"));
    }
    if (distinct)
    {
      state.add(step, Template.Operation.Kind.DISTINCT);
    }
    return step;
  }

  /**
   * The table is fixed on the State and is not logged as an operation. The returned step cannot
   * build until at least one set(...).to(...) pair has been logged.
   */
  public static SQLUpdateStartStep update(IDBTable table)
  {
    var state = new State(Template.Kind.UPDATE, Objects.requireNonNull(table, "table"));
    var step = new UpdateStart(state);
    state.start(step);
    return step;
  }

  /**
   * Insert offers three routes from the start step: columns followed by values or a sub-select,
   * values alone, or repeated set/to pairs.
   */
  public static SQLInsertStartStep insert(IDBTable table)
  {
    var state = new State(Template.Kind.INSERT, Objects.requireNonNull(table, "table"));
    var step = new InsertStart(state);
    state.start(step);
    return step;
  }

  /**
   * The first delete step can already build, so a statement with no WHERE can be built directly.
   */
  public static SQLDeleteStep delete(IDBTable table)
  {
    var state = new State(Template.Kind.DELETE, Objects.requireNonNull(table, "table"));
    var step = new Delete(state);
    state.start(step);
    return step;
  }

  /** Adds the first element and then any variadic rest, each under the same operation and stage. */
  private static void addAll(State state, Object stage, Template.Operation.Kind operation, Object first, Object[] others)
  {
    // first is checked before anything is logged, so a null first leaves the state untouched. Null
    // items in others get a message that names the operation, and the items before them stay
    // logged.
    state.add(stage, operation, Objects.requireNonNull(first, "first"));
    for (var other : others)
    {
      state.add(stage, operation, Objects.requireNonNull(other, operation + " item"));
    }
  }

  /**
   * Advancing state machine shared by the select, update, insert and delete builders. A current stage may be advanced
   * at most once; this is what types the fluent staircase.
   */
  private static class State
  {
    /**
     * Statement kind, passed unchanged to every Template this state builds.
     */
    private final Template.Kind kind;

    /**
     * Target table for update, insert and delete; null for select.
     */
    private final IDBTable table;

    /**
     * Ordered operation log. Each add appends one entry and nothing removes entries, so the
     * Template reflects call order.
     */
    private final List<Template.Operation> operations = new ArrayList<>();

    /**
     * The only step allowed to log, advance or build. It is compared by identity and stays null
     * until start registers the first step.
     */
    private Object activeStage;

    public State(Template.Kind kind, IDBTable table)
    {
      this.kind = kind;
      this.table = table;
    }

    /**
     * Called once per state by the entry points; a second call throws because activeStage is
     * already set.
     */
    public void start(Object stage)
    {
      if (activeStage != null)
      {
        throw new IllegalStateException("A builder stage is already active");
      }
      activeStage = stage;
    }

    /**
     * Uses reference identity, so even another instance of the same step class fails. This is what
     * makes an old step throw once advance has moved on.
     */
    public void check(Object stage)
    {
      if (activeStage != stage)
      {
        throw new IllegalStateException("This builder stage is no longer active");
      }
    }

    /**
     * Checks before appending, so a stale step never reaches the log.
     */
    public void add(Object stage, Template.Operation.Kind operation, Object... operands)
    {
      check(stage);
      operations.add(new Template.Operation(operation, operands));
    }

    /**
     * Returns next typed as the caller's interface, which lets each step write return
     * state.advance(this, new X(state)) as one expression. After this call the old step fails
     * every later check.
     */
    public <STAGE> STAGE advance(Object stage, STAGE next)
    {
      check(stage);
      activeStage = next;
      return next;
    }

    /**
     * Leaves the active stage unchanged, so build can be called again on the same step, and later
     * calls on that step still log entries. Each Template gets a fresh array holding the
     * operations logged so far.
     */
    public Template build(Object stage)
    {
      check(stage);
      return new Template(kind, table, operations.toArray(Template.Operation[]::new));
    }
  }

  /** Base buildable stage for branches that can end the statement. */
  private static class BuildStage implements SQLBuildStep
  {
    protected final State state;

    public BuildStage(State state)
    {
      this.state = state;
    }

    @Override
    public Template build()
    {
      // Passes this step, so build succeeds only from the step that is currently active.
      return state.build(this);
    }
  }

  /** Select-family buildable stage: every branch that can end the statement builds or nests a sub-select. */
  private static class SelectBuildStage extends BuildStage implements SQLSelectBuildStep
  {
    public SelectBuildStage(State state)
    {
      super(state);
    }

    @Override
    public SQLSubSelect subSelect()
    {
      // Builds the whole statement and wraps it for nesting. It fails just as build does if this
      // step is no longer active.
      return build().asSubSelect();
    }
  }

  /**
   * First select step. It holds the projections and DISTINCT flags and can build directly, but it
   * moves on only through from, which passes control to SelectFrom.
   */
  private static class SelectProjection extends BuildStage implements SQLSelectProjectionStep
  {
    public SelectProjection(State state)
    {
      super(state);
    }

    /**
     * Does not advance, so it may be called more than once; each call appends another DISTINCT
     * entry.
     */
    @Override
    public SQLSelectProjectionStep distinct()
    {
      state.add(this, Template.Operation.Kind.DISTINCT);
      return this;
    }

    @Override
    public SQLSelectFromStep from(IDBTable first, IDBTable... others)
    {
      // A null argument throws while this step is still active, so the caller can retry from the
      // same step.
      addAll(state, this, Template.Operation.Kind.FROM, first, others);
      return state.advance(this, new SelectFrom(state));
    }

    @Override
    public SQLSelectFromStep from(SQLTableRef first, SQLTableRef... others)
    {
      addAll(state, this, Template.Operation.Kind.FROM, first, others);
      return state.advance(this, new SelectFrom(state));
    }
  }

  /** Select source stage: joins, where and the remaining select clauses. */
  private static class SelectSource extends SelectBuildStage implements SQLSelectSourceStep
  {
    public SelectSource(State state)
    {
      super(state);
    }

    @Override
    public SQLSelectJoinStep join(IDBTable table)
    {
      return joinTable(Template.Operation.Kind.JOIN, table);
    }

    @Override
    public SQLSelectJoinStep join(SQLTableRef table)
    {
      return joinTable(Template.Operation.Kind.JOIN, table);
    }

    @Override
    public SQLSelectJoinStep leftJoin(IDBTable table)
    {
      return joinTable(Template.Operation.Kind.LEFT_JOIN, table);
    }

    @Override
    public SQLSelectJoinStep leftJoin(SQLTableRef table)
    {
      return joinTable(Template.Operation.Kind.LEFT_JOIN, table);
    }

    /**
     * Shared by the four join overloads. It logs the join kind with its table, then moves to
     * SelectJoin, which cannot build, so every join must be followed by on(...).
     */
    private SQLSelectJoinStep joinTable(Template.Operation.Kind operation, Object table)
    {
      state.add(this, operation, Objects.requireNonNull(table, "table"));
      return state.advance(this, new SelectJoin(state));
    }

    /**
     * Logs a bare WHERE marker, after which the Comparison logs the operator with left as its
     * first operand. For example, where(a).eq(b) logs WHERE() and then EQ(a, b), and ends in a
     * fresh SelectWhere.
     */
    @Override
    public SQLComparisonStep<SQLSelectWhereStep> where(SQLExpression left)
    {
      // left is checked before the marker is logged, so a null does not leave a WHERE entry with
      // no comparison after it.
      Objects.requireNonNull(left, "left");
      state.add(this, Template.Operation.Kind.WHERE);
      return state.advance(this, new Comparison<SQLSelectWhereStep>(state, left, () -> new SelectWhere(state)));
    }

    /**
     * A prebuilt condition becomes the single operand of the WHERE entry, with no separate
     * comparison step.
     */
    @Override
    public SQLSelectWhereStep where(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.WHERE, Objects.requireNonNull(condition, "condition"));
      return state.advance(this, new SelectWhere(state));
    }

    @Override
    public SQLSelectGroupByStep groupBy(SQLExpression first, SQLExpression... others)
    {
      addAll(state, this, Template.Operation.Kind.GROUP_BY, first, others);
      return state.advance(this, new SelectGroupBy(state));
    }

    @Override
    public SQLSelectOrderByStep orderBy(SQLOrderItem first, SQLOrderItem... others)
    {
      addAll(state, this, Template.Operation.Kind.ORDER_BY, first, others);
      return state.advance(this, new SelectOrderBy(state));
    }

    @Override
    public SQLSelectOrderByStep orderByDesc(SQLExpression expression)
    {
      // orderByDesc logs a single expression under its own operation kind rather than an
      // SQLOrderItem.
      state.add(this, Template.Operation.Kind.ORDER_BY_DESC, Objects.requireNonNull(expression, "expression"));
      return state.advance(this, new SelectOrderBy(state));
    }
  }

  /**
   * Reached from SelectProjection.from. Further from calls stay on this step and append more FROM
   * entries, while joins, where, groupBy and orderBy come from SelectSource.
   */
  private static class SelectFrom extends SelectSource implements SQLSelectFromStep
  {
    public SelectFrom(State state)
    {
      super(state);
    }

    @Override
    public SQLSelectFromStep from(IDBTable first, IDBTable... others)
    {
      addAll(state, this, Template.Operation.Kind.FROM, first, others);
      return this;
    }

    @Override
    public SQLSelectFromStep from(SQLTableRef first, SQLTableRef... others)
    {
      addAll(state, this, Template.Operation.Kind.FROM, first, others);
      return this;
    }
  }

  /**
   * Step after the on clause of a join. It offers the same choices as SelectSource, so joins can
   * chain, as in join(t).on(c).leftJoin(u).on(d).
   */
  private static class SelectJoined extends SelectSource implements SQLSelectJoinedStep
  {
    public SelectJoined(State state)
    {
      super(state);
    }
  }

  /**
   * Cannot build: after a join the only way forward is on, which logs ON the same way where logs
   * WHERE.
   */
  private static class SelectJoin implements SQLSelectJoinStep
  {
    private final State state;

    public SelectJoin(State state)
    {
      this.state = state;
    }

    @Override
    public SQLComparisonStep<SQLSelectJoinedStep> on(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      state.add(this, Template.Operation.Kind.ON);
      return state.advance(this, new Comparison<SQLSelectJoinedStep>(state, left, () -> new SelectJoined(state)));
    }

    @Override
    public SQLSelectJoinedStep on(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.ON, Objects.requireNonNull(condition, "condition"));
      return state.advance(this, new SelectJoined(state));
    }
  }

  /**
   * The condition overloads of and/or stay on this step. The expression overloads go through a
   * Comparison and return a new SelectWhere, which makes this instance stale.
   */
  private static class SelectWhere extends SelectBuildStage implements SQLSelectWhereStep
  {
    public SelectWhere(State state)
    {
      super(state);
    }

    @Override
    public SQLComparisonStep<SQLSelectWhereStep> and(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      // where(a).eq(b).and(c).gt(d) logs WHERE(), EQ(a, b), AND(), GT(c, d).
      state.add(this, Template.Operation.Kind.AND);
      return state.advance(this, new Comparison<SQLSelectWhereStep>(state, left, () -> new SelectWhere(state)));
    }

    @Override
    public SQLComparisonStep<SQLSelectWhereStep> or(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      state.add(this, Template.Operation.Kind.OR);
      return state.advance(this, new Comparison<SQLSelectWhereStep>(state, left, () -> new SelectWhere(state)));
    }

    @Override
    public SQLSelectWhereStep and(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.AND, Objects.requireNonNull(condition, "condition"));
      return this;
    }

    @Override
    public SQLSelectWhereStep or(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.OR, Objects.requireNonNull(condition, "condition"));
      return this;
    }

    @Override
    public SQLSelectGroupByStep groupBy(SQLExpression first, SQLExpression... others)
    {
      addAll(state, this, Template.Operation.Kind.GROUP_BY, first, others);
      return state.advance(this, new SelectGroupBy(state));
    }

    @Override
    public SQLSelectOrderByStep orderBy(SQLOrderItem first, SQLOrderItem... others)
    {
      addAll(state, this, Template.Operation.Kind.ORDER_BY, first, others);
      return state.advance(this, new SelectOrderBy(state));
    }

    @Override
    public SQLSelectOrderByStep orderByDesc(SQLExpression expression)
    {
      state.add(this, Template.Operation.Kind.ORDER_BY_DESC, Objects.requireNonNull(expression, "expression"));
      return state.advance(this, new SelectOrderBy(state));
    }
  }

  /**
   * Reached from groupBy. having is the only way into SelectHaving, and order by may follow from
   * either step.
   */
  private static class SelectGroupBy extends SelectBuildStage implements SQLSelectGroupByStep
  {
    public SelectGroupBy(State state)
    {
      super(state);
    }

    @Override
    public SQLComparisonStep<SQLSelectHavingStep> having(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      // Uses the same marker-then-comparison pattern as where, logging HAVING() before the
      // operator entry.
      state.add(this, Template.Operation.Kind.HAVING);
      return state.advance(this, new Comparison<SQLSelectHavingStep>(state, left, () -> new SelectHaving(state)));
    }

    @Override
    public SQLSelectHavingStep having(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.HAVING, Objects.requireNonNull(condition, "condition"));
      return state.advance(this, new SelectHaving(state));
    }

    @Override
    public SQLSelectOrderByStep orderBy(SQLOrderItem first, SQLOrderItem... others)
    {
      addAll(state, this, Template.Operation.Kind.ORDER_BY, first, others);
      return state.advance(this, new SelectOrderBy(state));
    }

    @Override
    public SQLSelectOrderByStep orderByDesc(SQLExpression expression)
    {
      state.add(this, Template.Operation.Kind.ORDER_BY_DESC, Objects.requireNonNull(expression, "expression"));
      return state.advance(this, new SelectOrderBy(state));
    }
  }

  /**
   * Mirrors SelectWhere for the HAVING clause and logs the same AND and OR operation kinds.
   */
  private static class SelectHaving extends SelectBuildStage implements SQLSelectHavingStep
  {
    public SelectHaving(State state)
    {
      super(state);
    }

    @Override
    public SQLComparisonStep<SQLSelectHavingStep> and(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      state.add(this, Template.Operation.Kind.AND);
      return state.advance(this, new Comparison<SQLSelectHavingStep>(state, left, () -> new SelectHaving(state)));
    }

    @Override
    public SQLComparisonStep<SQLSelectHavingStep> or(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      state.add(this, Template.Operation.Kind.OR);
      return state.advance(this, new Comparison<SQLSelectHavingStep>(state, left, () -> new SelectHaving(state)));
    }

    @Override
    public SQLSelectHavingStep and(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.AND, Objects.requireNonNull(condition, "condition"));
      return this;
    }

    @Override
    public SQLSelectHavingStep or(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.OR, Objects.requireNonNull(condition, "condition"));
      return this;
    }

    @Override
    public SQLSelectOrderByStep orderBy(SQLOrderItem first, SQLOrderItem... others)
    {
      addAll(state, this, Template.Operation.Kind.ORDER_BY, first, others);
      return state.advance(this, new SelectOrderBy(state));
    }

    @Override
    public SQLSelectOrderByStep orderByDesc(SQLExpression expression)
    {
      state.add(this, Template.Operation.Kind.ORDER_BY_DESC, Objects.requireNonNull(expression, "expression"));
      return state.advance(this, new SelectOrderBy(state));
    }
  }

  /**
   * Last select step. thenBy and thenByDesc append entries and return this; building or subSelect
   * ends the chain.
   */
  private static class SelectOrderBy extends SelectBuildStage implements SQLSelectOrderByStep
  {
    public SelectOrderBy(State state)
    {
      super(state);
    }

    @Override
    public SQLSelectOrderByStep thenBy(SQLOrderItem item)
    {
      // Logs THEN_BY rather than ORDER_BY, so items added after the first ordering get their own
      // kind.
      state.add(this, Template.Operation.Kind.THEN_BY, Objects.requireNonNull(item, "item"));
      return this;
    }

    @Override
    public SQLSelectOrderByStep thenByDesc(SQLExpression expression)
    {
      state.add(this, Template.Operation.Kind.THEN_BY_DESC, Objects.requireNonNull(expression, "expression"));
      return this;
    }
  }

  /**
   * Cannot build: an update has to log at least one assignment before build becomes reachable.
   */
  private static class UpdateStart implements SQLUpdateStartStep
  {
    private final State state;

    public UpdateStart(State state)
    {
      this.state = state;
    }

    @Override
    public SQLUpdateAssignmentStep set(IDBField column)
    {
      // Checked before UpdateAssignment is created, so a stale step reports IllegalStateException
      // rather than the constructor's NullPointerException for a null column.
      state.check(this);
      return state.advance(this, new UpdateAssignment(state, column));
    }
  }

  private static class UpdateAssignment implements SQLUpdateAssignmentStep
  {
    private final State state;

    /**
     * Held until to supplies the value; nothing is logged for the column on its own.
     */
    private final IDBField column;

    public UpdateAssignment(State state, IDBField column)
    {
      this.state = state;
      this.column = Objects.requireNonNull(column, "column");
    }

    @Override
    public SQLUpdateSetStep to(SQLExpression value)
    {
      // Column and value are logged together as one SET entry, so set(c).to(v) logs SET(c, v).
      state.add(this, Template.Operation.Kind.SET, column, Objects.requireNonNull(value, "value"));
      return state.advance(this, new UpdateSet(state));
    }
  }

  /**
   * Can build after each assignment. set chains another pair, and where moves on to the WHERE
   * clause.
   */
  private static class UpdateSet extends BuildStage implements SQLUpdateSetStep
  {
    public UpdateSet(State state)
    {
      super(state);
    }

    @Override
    public SQLUpdateAssignmentStep set(IDBField column)
    {
      state.check(this);
      return state.advance(this, new UpdateAssignment(state, column));
    }

    @Override
    public SQLComparisonStep<SQLUpdateWhereStep> where(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      // Same marker-then-comparison logging as the select where, ending in UpdateWhere.
      state.add(this, Template.Operation.Kind.WHERE);
      return state.advance(this, new Comparison<SQLUpdateWhereStep>(state, left, () -> new UpdateWhere(state)));
    }

    @Override
    public SQLUpdateWhereStep where(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.WHERE, Objects.requireNonNull(condition, "condition"));
      return state.advance(this, new UpdateWhere(state));
    }
  }

  /**
   * Follows the same AND/OR rules as SelectWhere, and every path ends in a step that can still
   * build.
   */
  private static class UpdateWhere extends BuildStage implements SQLUpdateWhereStep
  {
    public UpdateWhere(State state)
    {
      super(state);
    }

    @Override
    public SQLComparisonStep<SQLUpdateWhereStep> and(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      state.add(this, Template.Operation.Kind.AND);
      return state.advance(this, new Comparison<SQLUpdateWhereStep>(state, left, () -> new UpdateWhere(state)));
    }

    @Override
    public SQLComparisonStep<SQLUpdateWhereStep> or(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      state.add(this, Template.Operation.Kind.OR);
      return state.advance(this, new Comparison<SQLUpdateWhereStep>(state, left, () -> new UpdateWhere(state)));
    }

    @Override
    public SQLUpdateWhereStep and(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.AND, Objects.requireNonNull(condition, "condition"));
      return this;
    }

    @Override
    public SQLUpdateWhereStep or(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.OR, Objects.requireNonNull(condition, "condition"));
      return this;
    }
  }

  private static class InsertStart implements SQLInsertStartStep
  {
    private final State state;

    public InsertStart(State state)
    {
      this.state = state;
    }

    @Override
    public SQLInsertColumnsStep columns(IDBField first, IDBField... others)
    {
      // Logs one COLUMNS entry per column and leads to InsertColumns, which needs values or a
      // sub-select before build.
      addAll(state, this, Template.Operation.Kind.COLUMNS, first, others);
      return state.advance(this, new InsertColumns(state));
    }

    @Override
    public SQLInsertValuesStep values(SQLExpression first, SQLExpression... others)
    {
      // Values without a column list go straight to InsertValues, which can only build.
      addAll(state, this, Template.Operation.Kind.VALUES, first, others);
      return state.advance(this, new InsertValues(state));
    }

    @Override
    public SQLInsertAssignmentStep set(IDBField column)
    {
      // As in UpdateStart.set, the stale-step check runs before the null check on column.
      state.check(this);
      return state.advance(this, new InsertAssignment(state, column));
    }
  }

  /**
   * Cannot build; a column list must be followed by exactly one values or select call.
   */
  private static class InsertColumns implements SQLInsertColumnsStep
  {
    private final State state;

    public InsertColumns(State state)
    {
      this.state = state;
    }

    @Override
    public SQLInsertValuesStep values(SQLExpression first, SQLExpression... others)
    {
      addAll(state, this, Template.Operation.Kind.VALUES, first, others);
      return state.advance(this, new InsertValues(state));
    }

    @Override
    public SQLBuildStep select(SQLSubSelect source)
    {
      // The sub-select is logged as the single INSERT_SELECT operand, and the chain ends at a
      // plain BuildStage that offers nothing but build.
      state.add(this, Template.Operation.Kind.INSERT_SELECT, Objects.requireNonNull(source, "source"));
      return state.advance(this, new BuildStage(state));
    }
  }

  private static class InsertAssignment implements SQLInsertAssignmentStep
  {
    private final State state;

    private final IDBField column;

    public InsertAssignment(State state, IDBField column)
    {
      this.state = state;
      this.column = Objects.requireNonNull(column, "column");
    }

    @Override
    public SQLInsertSetStep to(SQLExpression value)
    {
      // set(c).to(v) logs SET(c, v), the same operation kind that update uses.
      state.add(this, Template.Operation.Kind.SET, column, Objects.requireNonNull(value, "value"));
      return state.advance(this, new InsertSet(state));
    }
  }

  /**
   * Can build after each pair; set starts the next pair.
   */
  private static class InsertSet extends BuildStage implements SQLInsertSetStep
  {
    public InsertSet(State state)
    {
      super(state);
    }

    @Override
    public SQLInsertAssignmentStep set(IDBField column)
    {
      state.check(this);
      return state.advance(this, new InsertAssignment(state, column));
    }
  }

  /**
   * Terminal step: only build remains, so values can be given only once.
   */
  private static class InsertValues extends BuildStage implements SQLInsertValuesStep
  {
    public InsertValues(State state)
    {
      super(state);
    }
  }

  private static class Delete extends BuildStage implements SQLDeleteStep
  {
    public Delete(State state)
    {
      super(state);
    }

    @Override
    public SQLComparisonStep<SQLDeleteWhereStep> where(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      state.add(this, Template.Operation.Kind.WHERE);
      // delete(t).where(a).eq(b) logs WHERE() and then EQ(a, b), and ends at DeleteWhere.
      return state.advance(this, new Comparison<SQLDeleteWhereStep>(state, left, () -> new DeleteWhere(state)));
    }

    @Override
    public SQLDeleteWhereStep where(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.WHERE, Objects.requireNonNull(condition, "condition"));
      return state.advance(this, new DeleteWhere(state));
    }
  }

  /**
   * Same AND/OR pattern as the other where steps: condition overloads return this, and expression
   * overloads pass through a Comparison to a new DeleteWhere.
   */
  private static class DeleteWhere extends BuildStage implements SQLDeleteWhereStep
  {
    public DeleteWhere(State state)
    {
      super(state);
    }

    @Override
    public SQLComparisonStep<SQLDeleteWhereStep> and(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      state.add(this, Template.Operation.Kind.AND);
      return state.advance(this, new Comparison<SQLDeleteWhereStep>(state, left, () -> new DeleteWhere(state)));
    }

    @Override
    public SQLComparisonStep<SQLDeleteWhereStep> or(SQLExpression left)
    {
      Objects.requireNonNull(left, "left");
      state.add(this, Template.Operation.Kind.OR);
      return state.advance(this, new Comparison<SQLDeleteWhereStep>(state, left, () -> new DeleteWhere(state)));
    }

    @Override
    public SQLDeleteWhereStep and(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.AND, Objects.requireNonNull(condition, "condition"));
      return this;
    }

    @Override
    public SQLDeleteWhereStep or(SQLCondition condition)
    {
      state.add(this, Template.Operation.Kind.OR, Objects.requireNonNull(condition, "condition"));
      return this;
    }
  }

  /**
   * Completes one comparison for whichever clause created it. It holds that clause's left side and
   * a supplier for that clause's next step, so one class serves where, on, having, and, and or in
   * every statement kind.
   */
  private static class Comparison<NEXT> implements SQLComparisonStep<NEXT>
  {
    private final State state;

    private final SQLExpression left;

    /**
     * Invoked only after the operator entry is logged, so the next step exists only once the
     * comparison is complete.
     */
    private final Supplier<NEXT> nextFactory;

    public Comparison(State state, SQLExpression left, Supplier<NEXT> nextFactory)
    {
      this.state = state;
      this.left = left;
      this.nextFactory = nextFactory;
    }

    private NEXT compare(Template.Operation.Kind operator, Object... operands)
    {
      // All operands are checked before anything is logged, so a null leaves this Comparison
      // active and the log unchanged.
      for (var operand : operands)
      {
        Objects.requireNonNull(operand, "comparison operand");
      }
      // left goes first: between(lo, hi) gives BETWEEN(left, lo, hi), and isNull() gives
      // IS_NULL(left) with a single operand.
      var values = new Object[operands.length + 1];
      values[0] = left;
      System.arraycopy(operands, 0, values, 1, operands.length);
      state.add(this, operator, values);
      // nextFactory.get() runs after add has confirmed this step is active, and advance then makes
      // the new step the only one allowed to continue.
      return state.advance(this, nextFactory.get());
    }

    @Override
    public NEXT eq(SQLExpression right)
    {
      return compare(Template.Operation.Kind.EQ, right);
    }

    @Override
    public NEXT ne(SQLExpression right)
    {
      return compare(Template.Operation.Kind.NE, right);
    }

    @Override
    public NEXT lt(SQLExpression right)
    {
      return compare(Template.Operation.Kind.LT, right);
    }

    @Override
    public NEXT le(SQLExpression right)
    {
      return compare(Template.Operation.Kind.LE, right);
    }

    @Override
    public NEXT gt(SQLExpression right)
    {
      return compare(Template.Operation.Kind.GT, right);
    }

    @Override
    public NEXT ge(SQLExpression right)
    {
      return compare(Template.Operation.Kind.GE, right);
    }

    @Override
    public NEXT like(SQLExpression right)
    {
      return compare(Template.Operation.Kind.LIKE, right);
    }

    @Override
    public NEXT between(SQLExpression lower, SQLExpression upper)
    {
      return compare(Template.Operation.Kind.BETWEEN, lower, upper);
    }

    @Override
    public NEXT in(SQLSubSelect query)
    {
      // The sub-select itself becomes the second operand: IN(left, query).
      return compare(Template.Operation.Kind.IN, query);
    }

    @Override
    public NEXT in(SQLExpression first, SQLExpression... others)
    {
      // These checks run before compare, so a null stops the call with nothing logged. The whole
      // list becomes one operand, so in(x, y) logs IN(left, [x, y]).
      Objects.requireNonNull(first, "first");
      Objects.requireNonNull(others, "others");
      var values = new ArrayList<SQLExpression>(others.length + 1);
      values.add(first);
      for (var value : others)
      {
        values.add(Objects.requireNonNull(value, "value"));
      }
      // List.copyOf yields an unmodifiable list, so the logged operand cannot be changed through
      // the list passed to compare.
      return compare(Template.Operation.Kind.IN, List.copyOf(values));
    }

    @Override
    public NEXT in(Iterable<? extends SQLExpression> values)
    {
      Objects.requireNonNull(values, "values");
      // Iterates values once into a snapshot, so each element is null-checked and emptiness is
      // judged before anything is logged.
      var snapshot = new ArrayList<SQLExpression>();
      for (var value : values)
      {
        snapshot.add(Objects.requireNonNull(value, "value"));
      }
      if (snapshot.isEmpty())
      {
        // An empty iterable throws IllegalArgumentException while this step is still active,
        // whereas InStep.end throws IllegalStateException for the same case.
        throw new IllegalArgumentException("IN value list must not be empty");
      }
      return compare(Template.Operation.Kind.IN, List.copyOf(snapshot));
    }

    @Override
    public SQLInStep<NEXT> in()
    {
      // Logs nothing yet. The InStep receives left and the next-step supplier, and writes the
      // single IN entry when end is called.
      return state.advance(this, new InStep<>(state, left, nextFactory));
    }

    @Override
    public NEXT isNull()
    {
      return compare(Template.Operation.Kind.IS_NULL);
    }

    @Override
    public NEXT isNotNull()
    {
      return compare(Template.Operation.Kind.IS_NOT_NULL);
    }
  }

  /**
   * Collects IN values across several calls in a private list outside the shared log, so only end
   * writes to the log.
   */
  private static class InStep<NEXT> implements SQLInStep<NEXT>
  {
    private final State state;

    private final SQLExpression left;

    private final Supplier<NEXT> nextFactory;

    /**
     * Local to this step; if the chain is abandoned before end, these values never reach a
     * Template.
     */
    private final List<SQLExpression> values = new ArrayList<>();

    public InStep(State state, SQLExpression left, Supplier<NEXT> nextFactory)
    {
      this.state = state;
      this.left = left;
      this.nextFactory = nextFactory;
    }

    @Override
    public SQLInStep<NEXT> add(SQLExpression value)
    {
      // Checks before changing anything, so a stale InStep cannot alter its list.
      state.check(this);
      values.add(Objects.requireNonNull(value, "value"));
      return this;
    }

    @Override
    public SQLInStep<NEXT> addAll(Iterable<? extends SQLExpression> additions)
    {
      state.check(this);
      Objects.requireNonNull(additions, "values");
      // Null-checks all additions into a snapshot first, so a null element leaves the collected
      // values unchanged.
      var snapshot = new ArrayList<SQLExpression>();
      for (var value : additions)
      {
        snapshot.add(Objects.requireNonNull(value, "value"));
      }
      values.addAll(snapshot);
      return this;
    }

    @Override
    public NEXT end()
    {
      state.check(this);
      // At least one value is required. An empty list throws with this step still active, so add
      // can still be called afterwards.
      if (values.isEmpty())
      {
        throw new IllegalStateException("IN value list must not be empty");
      }
      // Logs the same IN(left, list) shape as in(first, others), using an unmodifiable copy of the
      // collected values.
      state.add(this, Template.Operation.Kind.IN, left, List.copyOf(values));
      return state.advance(this, nextFactory.get());
    }
  }
}

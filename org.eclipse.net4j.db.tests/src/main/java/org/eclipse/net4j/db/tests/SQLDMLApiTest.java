/*
 * Checks the net4j DML builder API by building SELECT, INSERT, UPDATE, DELETE and fragment
 * statements against a small schema and inspecting the Template definitions they produce. Each
 * test gets a fresh schema from createSchema, builds statements through the fluent stages of SQL,
 * casts the public SQLTemplate result to the internal Template with definition, and compares the
 * operation kinds that names reports, in order. The helper assertions run a Runnable and require
 * one exception type, checking its message where a text is given. compileRepresentativeCallChains
 * takes parameters and lacks the test prefix, so JUnit 3 does not run it.
 */
package org.eclipse.net4j.db.tests;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.DBUtil;
import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBSchema;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQL;
import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLDefaultSetter;
import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLFragment;
import org.eclipse.net4j.db.dml.SQLParameter;
import org.eclipse.net4j.db.dml.SQLSelectItem;
import org.eclipse.net4j.db.dml.SQLSubSelect;
import org.eclipse.net4j.db.dml.SQLTableRef;
import org.eclipse.net4j.db.dml.SQLTemplate;
import org.eclipse.net4j.db.dml.SQLValueSetter;
import org.eclipse.net4j.db.dml.fluent.SQLDeleteStep;
import org.eclipse.net4j.db.dml.fluent.SQLDeleteWhereStep;
import org.eclipse.net4j.db.dml.fluent.SQLInsertAssignmentStep;
import org.eclipse.net4j.db.dml.fluent.SQLInsertStartStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectFromStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectJoinStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectJoinedStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectOrderByStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectWhereStep;
import org.eclipse.net4j.db.dml.fluent.SQLUpdateAssignmentStep;
import org.eclipse.net4j.db.dml.fluent.SQLUpdateSetStep;
import org.eclipse.net4j.db.dml.fluent.SQLUpdateStartStep;
import org.eclipse.net4j.internal.db.dml.Expression;
import org.eclipse.net4j.internal.db.dml.Fragment;
import org.eclipse.net4j.internal.db.dml.Template;

/**
 * Exercises the public DML builders: compiled template structure, immutable builder snapshots,
 * stage lifecycle, and parameter identity.
 */
public class SQLDMLApiTest extends TestCase
{
  /**
   * Each SQL.param() call yields a distinct object, and subSelect() returns a
   * Template.SelectSubquery wrapper that is neither a Template nor an SQLExpression. Composed
   * expressions record their kind and keep their operands by identity. When one parameter is
   * reused in two predicates, both predicate operations hold that same object.
   */
  public void testExpressionCompositionAndParameterIdentity()
  {
    Schema schema = createSchema("dmlExpressionTest");
    SQLParameter firstParameter = SQL.param();
    SQLParameter secondParameter = SQL.param();
    // The subselect is taken from a complete SELECT ... FROM chain.
    SQLSubSelect subSelect = SQL.select(schema.id).from(schema.table).subSelect();

    assertNotSame(firstParameter, secondParameter);
    // The checks run on an Object reference, so they test only the runtime class of the subselect.
    Object definitionCarrier = subSelect;
    assertTrue(definitionCarrier instanceof Template.SelectSubquery);
    assertFalse(Template.class.isInstance(definitionCarrier));
    assertFalse(subSelect instanceof SQLExpression);

    // ADD keeps the field itself as operand 0, as the assertSame below shows.
    SQLExpression addition = SQL.add(schema.id, SQL.ONE);
    Expression additionDefinition = (Expression)addition;
    assertEquals(Expression.Kind.ADD, additionDefinition.getKind());
    assertSame(schema.id, additionDefinition.getOperands().get(0));

    // The and call makes AND the outer node, with the EQUALS node as operand 0 and the NOT wrapped
    // around IS NULL as operand 1.
    SQLCondition condition = SQL.eq(addition, SQL.literal(2)).and(SQL.isNull(schema.name).not());
    Expression conditionDefinition = (Expression)condition;
    assertEquals(Expression.Kind.AND, conditionDefinition.getKind());
    assertEquals(Expression.Kind.EQUALS, ((Expression)conditionDefinition.getOperands().get(0)).getKind());
    assertEquals(Expression.Kind.NOT, ((Expression)conditionDefinition.getOperands().get(1)).getKind());

    // The fluent chain flattens into six operations: projection for selectAll, from, where, "=",
    // or, "=". Each "=" operation holds the column at index 0 and the compared value at index 1.
    Template template = definition(SQL.selectAll().from(schema.table)
        .where(schema.id).eq(firstParameter)
        .or(schema.name).eq(firstParameter)
        .build());

    List<Template.Operation> operations = operations(template);
    assertEquals(Arrays.asList("projection", "from", "where", "=", "or", "="), names(operations));

    // Both predicates reference the same parameter; the definition preserves that object identity.
    assertSame(firstParameter, operations.get(3).getOperands()[1]);
    assertSame(firstParameter, operations.get(5).getOperands()[1]);
  }

  /**
   * Builders started from separate SQL calls do not share state, and every build() call captures a
   * separate snapshot that later calls on the same builder leave unchanged.
   */
  public void testIndependentBuildersAndImmutableSnapshots()
  {
    Schema schema = createSchema("dmlSnapshotTest");

    SQLSelectFromStep selectIDBuilder = SQL.select(schema.id).from(schema.table);
    SQLSelectFromStep selectNameBuilder = SQL.select(schema.name).from(schema.table);
    Template selectID = definition(selectIDBuilder.build());
    Template selectName = definition(selectNameBuilder.build());

    // The projection operation's first operand is the selected field object.
    assertSame(schema.id, operations(selectID).get(0).getOperands()[0]);
    assertSame(schema.name, operations(selectName).get(0).getOperands()[0]);

    SQLUpdateSetStep updateBuilder = SQL.update(schema.table).set(schema.id).to(SQL.ONE);
    Template first = definition(updateBuilder.build());
    // Steps chained onto updateBuilder after a build still work and append a second "set"
    // operation.
    Template second = definition(updateBuilder.set(schema.name).to(SQL.literal("changed")).build());

    // The first snapshot remains unaffected by later steps on the same builder.
    assertEquals(Arrays.asList("set"), names(operations(first)));
    assertEquals(Arrays.asList("set", "set"), names(operations(second)));
    // Each build() returns a new Template instance.
    assertNotSame(first, second);

    try
    {
      // Clearing the returned list must throw UnsupportedOperationException. Reaching fail means
      // the list could be changed.
      first.getOperations().clear();
      fail("A built template must expose an immutable operation list");
    }
    catch (UnsupportedOperationException expected)
    {
      // The captured plan must not be externally mutable.
    }
  }

  /**
   * A SELECT snapshot has no table and no fragment. Its two operations are projection and from.
   * Calling subSelect() captures the template at that moment, so the four-operation build that
   * follows (projection, from, where, "=") does not grow it. The Template constructor checks the
   * kind against the table and rejects the invalid combinations.
   */
  public void testTemplateKindInvariantsAndSelectSubquerySnapshot()
  {
    Schema schema = createSchema("dmlSubquerySnapshotTest");
    SQLSelectFromStep selectBuilder = SQL.select(schema.id).from(schema.table);
    // The snapshot is taken before any WHERE is added to selectBuilder.
    SQLSubSelect subquery = selectBuilder.subSelect();
    Template firstSnapshot = ((Template.SelectSubquery)subquery).getTemplate();

    assertEquals(Template.Kind.SELECT, firstSnapshot.getKind());
    assertEquals(2, firstSnapshot.getOperations().size());
    assertNull(firstSnapshot.getTable());
    assertNull(firstSnapshot.getFragment());

    Template secondSnapshot = definition(selectBuilder
        .where(schema.id).eq(SQL.param())
        .build());

    // Building again must not affect an already captured scalar-subquery snapshot.
    assertEquals(2, firstSnapshot.getOperations().size());
    // The four operations are projection, from, where and "=".
    assertEquals(4, secondSnapshot.getOperations().size());

    Template insertTemplate = definition(SQL.insertInto(schema.table)
        .values(SQL.param(), SQL.param())
        .build());
    // Only SELECT definitions can act as subselects, so the INSERT template class does not
    // implement SQLSubSelect.
    assertFalse(SQLSubSelect.class.isAssignableFrom(insertTemplate.getClass()));

    // Uses the overload that takes a message. asSubSelect on a non-SELECT template throws
    // IllegalStateException mentioning "Only SELECT templates".
    assertIllegalState(insertTemplate::asSubSelect, "Only SELECT templates");
    // A SELECT keeps its table inside the FROM operation, so passing a table directly is rejected.
    // INSERT needs a table, and FRAGMENT cannot be created through this constructor at all.
    assertIllegalArgument(
        () -> new Template(Template.Kind.SELECT, schema.table, new Template.Operation[0]),
        "must not have a table");
    assertIllegalArgument(
        () -> new Template(Template.Kind.INSERT, null, new Template.Operation[0]),
        "requires a table");
    assertIllegalArgument(
        () -> new Template(Template.Kind.FRAGMENT, null, new Template.Operation[0]),
        "FRAGMENT templates");
  }

  /**
   * The toString forms are diagnostics. They show kinds, table and alias names, type names and
   * operation counts. Literal values, values inside operation operands and parameter lambdas stay
   * out, and deep nesting is cut short.
   */
  public void testDiagnosticToStringRepresentations()
  {
    Schema schema = createSchema("dmlToStringTest");
    SQLTableRef objectsAlias = schema.table.as("o");

    // The identity converter makes this parameter differ from a plain one, and the last assertion
    // of the block checks their descriptions differ.
    SQLParameter convertingParameter = SQL.param(value -> value);
    SQLParameter plainParameter = SQL.param();

    Template selectTemplate = definition(SQL.select(schema.id).from(objectsAlias).build());
    Template insertTemplate = definition(SQL.insertInto(schema.table)
        .values(SQL.param(), SQL.param())
        .build());
    Template updateTemplate = definition(SQL.update(schema.table).set(schema.name).to(SQL.param()).build());
    Template deleteTemplate = definition(SQL.deleteFrom(schema.table).build());
    // Three parts (text, parameter, text) give "parts=3" in the description.
    Template fragmentTemplate = definition(SQL.build(SQL.fragment()
        .sql("COALESCE(")
        .param(convertingParameter)
        .sql(", 0)")
        .build()));

    // SELECT prints no table name because its table lives in the FROM operation. Its two
    // operations are projection and from.
    assertEquals("SELECT [operations=2]", selectTemplate.toString());
    // INSERT, UPDATE and DELETE print the table name. Here the counts come from two "values"
    // operations, one "set" operation and a DELETE with no WHERE.
    assertEquals("INSERT objects [operations=2]", insertTemplate.toString());
    assertEquals("UPDATE objects [operations=1]", updateTemplate.toString());
    assertEquals("DELETE objects [operations=0]", deleteTemplate.toString());
    assertEquals("FRAGMENT [parts=3]", fragmentTemplate.toString());
    assertEquals("objects AS o", objectsAlias.toString());

    // Operation 1 is the FROM operation, and its description includes the alias form of the table
    // reference.
    String fromDescription = operations(selectTemplate).get(1).toString();
    assertTrue(fromDescription.startsWith("FROM["));
    assertTrue(fromDescription.contains("objects AS o"));

    // An operation built directly with an int array and a list as operands. Its description must
    // name the element types (Integer, String) and the parameter's description. It must not
    // contain the default array form "[I@" or the string value itself.
    Template.Operation collectionOperation = new Template.Operation(
        Template.Operation.Kind.VALUES,
        new int[]{ 1, 2 },
        Arrays.asList(convertingParameter, "private-value"));
    String collectionDescription = collectionOperation.toString();
    assertTrue(collectionDescription.contains("Integer"));
    assertTrue(collectionDescription.contains(convertingParameter.toString()));
    assertTrue(collectionDescription.contains("String"));
    assertFalse(collectionDescription.contains("[I@"));
    assertFalse(collectionDescription.contains("private-value"));

    // The nested description uses KIND[...] forms and the alias-qualified column "o.id". The
    // literal appears as LITERAL[String] without its value.
    SQLCondition nestedCondition = SQL.and(
        SQL.eq(objectsAlias.column(schema.id), convertingParameter),
        SQL.gt(schema.id, SQL.literal("sensitive-value")));
    String nestedDescription = nestedCondition.toString();
    assertTrue(nestedDescription.startsWith("AND["));
    assertTrue(nestedDescription.contains("EQUALS["));
    assertTrue(nestedDescription.contains("o.id"));
    assertTrue(nestedDescription.contains(convertingParameter.toString()));
    assertTrue(nestedDescription.contains("LITERAL[String]"));
    assertFalse(nestedDescription.contains("sensitive-value"));
    assertFalse(nestedDescription.contains("value ->"));
    assertFalse(convertingParameter.toString().equals(plainParameter.toString()));

    // Forty nested ADD levels would give a long description. It is capped at 512 characters and
    // marked with "...".
    SQLExpression deeplyNestedExpression = SQL.ZERO;
    for (int i = 0; i < 40; i++)
    {
      deeplyNestedExpression = SQL.add(deeplyNestedExpression, SQL.literal(i));
    }

    String truncatedDescription = deeplyNestedExpression.toString();
    assertTrue(truncatedDescription.length() <= 512);
    assertTrue(truncatedDescription.contains("..."));
  }

  /**
   * One statement uses every SELECT clause. Every select item, FROM table, ORDER BY item and
   * comparison becomes its own operation, giving the 16 entries checked below. A subselect used
   * with IN stays the same object inside the outer template.
   */
  public void testSelectDistinctAliasesWildcardsJoinAndSubselectOrder()
  {
    Schema schema = createSchema("dmlSelectTest");
    IDBTable otherTable = schema.schema.addTable("other_objects");
    IDBField otherID = otherTable.addField("id", DBType.INTEGER);
    IDBField otherName = otherTable.addField("label", DBType.VARCHAR);

    SQLTableRef base = schema.table.as("o");
    SQLTableRef joined = SQL.as(otherTable, "x");
    // The nested query is finished and wrapped before the outer statement uses it.
    SQLSelectWhereStep nestedSelect = SQL.select(otherID).from(otherTable).where(otherName).eq(SQL.param());
    SQLSubSelect nestedSubselect = nestedSelect.subSelect();

    // SQL.all(base) selects all columns of the aliased table, and as("total") names the count.
    Template template = definition(SQL.select(SQL.all(base), SQL.count(schema.id).as("total"))
        .distinct()
        .from(base)
        .from(otherTable)
        .leftJoin(joined).on(base.column(schema.id)).eq(joined.column(otherID))
        .where(schema.id).in(nestedSubselect)
        .groupBy(schema.name)
        .having(SQL.count()).gt(SQL.param())
        .orderBy(schema.name, SQL.desc(SQL.count(schema.id)))
        .thenBy(SQL.asc(otherName))
        .build());

    List<Template.Operation> operations = operations(template);
    assertEquals(Arrays.asList(
        "projection", "projection", "distinct", "from", "from", "LEFT_JOIN", "on", "=",
        "where", "IN", "groupBy", "having", ">", "orderBy", "orderBy", "thenBy"), names(operations));

    // Operation 0 holds an ALL expression over the alias ref, and operation 1 holds an ALIAS
    // expression over COUNT.
    assertEquals(Expression.Kind.ALL, ((Expression)operations.get(0).getOperands()[0]).getKind());
    assertSame(base, ((Expression)operations.get(0).getOperands()[0]).getOperands().get(0));
    assertEquals(Expression.Kind.ALIAS, ((Expression)operations.get(1).getOperands()[0]).getKind());
    // Index 9 is the IN operation. Its operand 1 is the subselect object itself.
    assertSame(nestedSubselect, operations.get(9).getOperands()[1]);
    assertTrue(((Template.SelectSubquery)nestedSubselect).getTemplate().getOperations().size() > 0);
  }

  /**
   * Each form of INSERT adds one operation per value, column or assignment. UPDATE appends where
   * and "=" after its set operations. A DELETE without WHERE has zero operations.
   */
  public void testAllInsertFormsUpdateAndDelete()
  {
    Schema schema = createSchema("dmlWriteTest");

    Template queryInsert = definition(SQL.insertInto(schema.table)
        .values(SQL.param(), SQL.param())
        .build());
    // Two values give two "values" operations.
    assertEquals(Arrays.asList("values", "values"), names(operations(queryInsert)));

    Template columnInsert = definition(SQL.insertInto(schema.table)
        .columns(schema.id, schema.name)
        .values(SQL.param(), SQL.param())
        .build());
    // Two columns and two values give two "columns" operations followed by two "values"
    // operations.
    assertEquals(Arrays.asList("columns", "columns", "values", "values"), names(operations(columnInsert)));

    Template setInsert = definition(SQL.insertInto(schema.table)
        .set(schema.id).to(SQL.param())
        .set(schema.name).to(SQL.param())
        .build());
    assertEquals(Arrays.asList("set", "set"), names(operations(setInsert)));

    Template update = definition(SQL.update(schema.table)
        .set(schema.name).to(SQL.add(schema.name, SQL.literal("!")))
        .where(schema.id).eq(SQL.param())
        .build());
    assertEquals(Arrays.asList("set", "where", "="), names(operations(update)));

    SQLDeleteStep delete = SQL.deleteFrom(schema.table);
    // The bare DELETE template has no operations at all.
    Template noConditionDelete = definition(delete.build());
    assertEquals(0, operations(noConditionDelete).size());

    // The same delete step still accepts where after it has been built. build() does not
    // deactivate a stage.
    Template conditionDelete = definition(delete.where(schema.id).eq(SQL.param()).build());
    assertEquals(Arrays.asList("where", "="), names(operations(conditionDelete)));
  }

  /**
   * A fragment stores its raw SQL strings and its typed parts (column, table, parameter) in one
   * ordered list, keeping each object by identity. Building it gives a FRAGMENT template with no
   * operations that refers to the fragment.
   */
  public void testFragmentsKeepTypedPartsSeparateFromTrustedText()
  {
    Schema schema = createSchema("dmlFragmentTest");
    SQLParameter parameter = SQL.param();

    SQLFragment fragment = SQL.fragment()
        .sql("SELECT ")
        .column(schema.id)
        .sql(" FROM ")
        .table(schema.table)
        .sql(" WHERE ")
        .column(schema.name)
        .sql(" = ")
        .param(parameter)
        .build();

    Fragment fragmentDefinition = (Fragment)fragment;
    // The part list keeps the call order, mixing String text with the field, table and parameter
    // objects.
    assertEquals(Arrays.asList("SELECT ", schema.id, " FROM ", schema.table, " WHERE ", schema.name,
        " = ", parameter), fragmentDefinition.getParts());

    // A fragment can be wrapped both as an expression and as a condition.
    assertSame(fragment, ((Expression)fragment.expression()).getOperands().get(0));
    // The condition wrapper also holds the fragment itself as operand 0.
    assertSame(fragment, ((Expression)fragment.condition()).getOperands().get(0));

    // SQL.build wraps a fragment directly, without any fluent stages.
    Template template = definition(SQL.build(fragment));
    assertEquals(Template.Kind.FRAGMENT, template.getKind());
    assertTrue(template.getOperations().isEmpty());
    assertSame(fragment, template.getFragment());
    try
    {
      // The part list must reject changes after build().
      fragmentDefinition.getParts().clear();
      fail("A built fragment must expose an immutable part list");
    }
    catch (UnsupportedOperationException expected)
    {
      // Fragment text and typed parts are immutable after completion.
    }
  }

  /**
   * Class.getMethod sees public methods, including inherited ones, so these checks also cover
   * methods inherited from parent interfaces. A stage fails the check if it offers the named
   * method with the given parameter types.
   */
  public void testPublicStagesExposeOnlyValidCompletionOperations() throws Exception
  {
    // Assignment stages cannot be completed before a value is given.
    assertMethodAbsent(SQLInsertAssignmentStep.class, "build");
    assertMethodAbsent(SQLInsertAssignmentStep.class, "compile");
    assertMethodAbsent(SQLUpdateAssignmentStep.class, "build");
    assertMethodAbsent(SQLUpdateAssignmentStep.class, "compile");

    // A join stage cannot be completed before its condition is given.
    assertMethodAbsent(SQLSelectJoinStep.class, "build");
    assertMethodAbsent(SQLSelectJoinStep.class, "compile");

    // A joined stage does not accept further FROM entries.
    assertMethodAbsent(SQLSelectJoinedStep.class, "from", IDBTable.class, IDBTable[].class);
  }

  /**
   * The lambda compiles, so SQLValueSetter is a functional interface. The catch clause compiles
   * only because setValue declares SQLException, which is rethrown here as a test failure.
   */
  public void testValueSetterRemainsClientImplementable()
  {
    SQLValueSetter<String> setter = (preparedStatement, index, value) ->
    {
      assertEquals("bound", value);
    };

    try
    {
      // The lambda ignores the PreparedStatement, so null is passed for it.
      setter.setValue(null, 1, "bound");
    }
    catch (SQLException ex)
    {
      throw new AssertionError(ex);
    }
  }

  /**
   * The same check for SQLDefaultSetter, which takes a statement and a parameter index.
   */
  public void testDefaultSetterRemainsClientImplementable()
  {
    SQLDefaultSetter setter = (preparedStatement, parameterIndex) ->
    {
      assertEquals(1, parameterIndex);
    };

    try
    {
      setter.setDefaultValue(null, 1);
    }
    catch (SQLException ex)
    {
      throw new AssertionError(ex);
    }
  }

  /**
   * Moving to a next stage deactivates the previous one. Any later change through the old stage
   * throws IllegalStateException mentioning "no longer active". Calling build() repeatedly on a
   * stage gives equal snapshots and leaves the stage usable for more chaining.
   */
  public void testBuilderStageLifecycle()
  {
    Schema schema = createSchema("dmlLifecycleTest");
    IDBTable otherTable = schema.schema.addTable("other_objects");
    IDBField otherID = otherTable.addField("id", DBType.INTEGER);

    SQLSelectFromStep selectFrom = SQL.selectAll().from(schema.table);
    SQLSelectJoinStep joinStep = selectFrom.leftJoin(otherTable);
    SQLSelectJoinedStep joinedStep = joinStep.on(schema.id).eq(otherID);
    // leftJoin has moved on from selectFrom, so adding another FROM through it is rejected.
    assertIllegalState(() -> selectFrom.from(otherTable));
    // on(...).eq finished the join condition, so joinStep is inactive.
    assertIllegalState(() -> joinStep.on(SQL.eq(schema.id, otherID)));
    assertEquals(Arrays.asList("projection", "from", "LEFT_JOIN", "on", "="), names(operations(definition(joinedStep.build()))));

    SQLSelectWhereStep orderingStage = SQL.selectAll().from(schema.table)
        .where(schema.id).eq(SQL.param());
    SQLSelectOrderByStep firstOrderStage = orderingStage.orderBy(SQL.asc(schema.id));
    // orderBy has replaced orderingStage, so WHERE can no longer be extended.
    assertIllegalState(() -> orderingStage.and(SQL.isNull(schema.name)));
    Template firstOrderSnapshot = definition(firstOrderStage.build());
    Template sameOrderSnapshot = definition(firstOrderStage.build());
    assertEquals(names(operations(firstOrderSnapshot)), names(operations(sameOrderSnapshot)));
    // Chaining after two builds still works, and the earlier snapshot keeps its five operations.
    firstOrderStage.thenByDesc(schema.name).thenBy(SQL.asc(otherID));
    assertEquals(Arrays.asList("projection", "from", "where", "=", "orderBy"),
        names(operations(firstOrderSnapshot)));
    Template secondOrderSnapshot = definition(firstOrderStage.build());
    assertEquals(Arrays.asList("projection", "from", "where", "=", "orderBy", "thenByDesc", "thenBy"),
        names(operations(secondOrderSnapshot)));
    assertEquals(names(operations(secondOrderSnapshot)), names(operations(definition(firstOrderStage.build()))));

    SQLUpdateStartStep updateStart = SQL.update(schema.table);
    SQLUpdateAssignmentStep updateAssignment = updateStart.set(schema.id);
    // set has moved on from updateStart.
    assertIllegalState(() -> updateStart.set(schema.name));
    SQLUpdateSetStep firstAssignment = updateAssignment.to(SQL.ONE);
    SQLUpdateAssignmentStep nextUpdateAssignment = firstAssignment.set(schema.name);
    // set(name) has replaced firstAssignment.
    assertIllegalState(() -> firstAssignment.set(schema.id));
    nextUpdateAssignment.to(SQL.literal("value")).build();

    SQLInsertStartStep insertStart = SQL.insertInto(schema.table);
    SQLInsertAssignmentStep insertAssignment = insertStart.set(schema.id);
    // A started set(...) assignment blocks switching to the values form on the old stage.
    assertIllegalState(() -> insertStart.values(SQL.param()));
    insertAssignment.to(SQL.param()).set(schema.name).to(SQL.param()).build();

    SQLDeleteStep deleteStart = SQL.deleteFrom(schema.table);
    SQLDeleteWhereStep deleteCondition = deleteStart.where(SQL.eq(schema.id, SQL.param()));
    // where has moved on from deleteStart, so a second where is rejected.
    assertIllegalState(() -> deleteStart.where(SQL.isNull(schema.name)));
    deleteCondition.and(SQL.isNull(schema.name)).or(SQL.ne(schema.id, SQL.ZERO)).build();
  }

  /**
   * Every required operand of builders, factory methods and fluent stages rejects a Java null with
   * a NullPointerException that carries a message. SQL NULL is written with the SQL.NULL constant
   * instead.
   */
  public void testRequiredOperandsRejectNullAndLiteralNullRemainsSupported()
  {
    Schema schema = createSchema("dmlNullValidationTest");

    // The casts pick one overload where null would otherwise be ambiguous.
    assertNullPointer(() -> SQL.select((SQLSelectItem)null));
    assertNullPointer(() -> SQL.as((SQLExpression)null, "result"));
    assertNullPointer(() -> SQL.add(schema.id, null));
    assertNullPointer(() -> SQL.eq(schema.id, null));
    assertNullPointer(() -> SQL.between(schema.id, SQL.ONE, null));
    assertNullPointer(() -> SQL.exists(null));
    assertNullPointer(() -> SQL.fragment().column(null));
    assertNullPointer(() -> SQL.selectAll().from(schema.table).where((SQLExpression)null));
    assertNullPointer(() -> SQL.update(schema.table).set(schema.id).to(null));
    assertNullPointer(() -> SQL.deleteFrom(schema.table).where((SQLCondition)null));
    assertNullPointer(() -> SQL.selectAll().from(schema.table).groupBy(schema.id).orderByDesc(null));

    // SQL NULL remains a valid expression even though a Java null operand does not.
    assertNotNull(SQL.NULL);
  }

  /**
   * Builds one chain for each statement form from caller-supplied metadata. It asserts nothing.
   */
  public void compileRepresentativeCallChains(
      IDBTable table,
      IDBTable otherTable,
      IDBField id,
      IDBField name,
      SQLSubSelect subselect)
  {
    SQLTableRef first = table.as("t");
    SQLTableRef second = SQL.as(otherTable, "o");
    // Three select items: all columns of alias t, a plain field and an aliased count.
    SQLSelectFromStep selectStart = SQL.select(SQL.all(first), name, SQL.count(id).as("total"))
        .distinct()
        .from(first)
        .from(otherTable);
    selectStart.leftJoin(second).on(first.column(id)).eq(second.column(id))
        .where(id).in(subselect)
        .groupBy(name)
        .having(SQL.count()).gt(SQL.param())
        .orderBy(name, SQL.desc(SQL.count(id)))
        .thenBy(SQL.asc(id))
        .build();

    // A composed condition passed to where, then extended with and(...).between.
    SQLSelectWhereStep whereStage = SQL.selectAll().from(table)
        .where(SQL.eq(id, SQL.param()).or(SQL.isNull(name)))
        .and(id).between(SQL.ONE, SQL.literal(4));
    whereStage.build();

    SQLUpdateStartStep updateStart = SQL.update(table);
    SQLUpdateSetStep updateSet = updateStart.set(id).to(SQL.add(id, SQL.ONE)).set(name).to(SQL.param());
    updateSet.where(id).eq(SQL.param()).build();

    SQLInsertStartStep insertStart = SQL.insertInto(table);
    insertStart.values(SQL.param(), SQL.param()).build();
    // insertStart is used again here, after values has already been called on it.
    insertStart.columns(id, name).values(SQL.param(), SQL.param()).build();
    insertStart.set(id).to(SQL.param()).set(name).to(SQL.param()).build();

    SQL.deleteFrom(table).where(id).eq(SQL.param()).build();
    SQL.deleteFrom(table).build();
  }

  /**
   * Passes when getMethod throws NoSuchMethodException. With no parameter types given, only a
   * no-argument overload of the name is looked up.
   */
  private static void assertMethodAbsent(Class<?> type, String name, Class<?>... parameterTypes)
      throws Exception
  {
    try
    {
      type.getMethod(name, parameterTypes);
      fail(type.getSimpleName() + " unexpectedly exposes " + name);
    }
    catch (NoSuchMethodException expected)
    {
      // This is the required compile-time absence represented reflectively in a runtime test.
    }
  }

  /**
   * For stages made inactive by a later step. The exception message must contain "no longer
   * active".
   */
  private static void assertIllegalState(Runnable operation)
  {
    try
    {
      operation.run();
      fail("An obsolete fluent stage must reject mutation");
    }
    catch (IllegalStateException expected)
    {
      assertTrue(expected.getMessage().contains("no longer active"));
    }
  }

  /**
   * The exception must have a non-null message, not just be a NullPointerException.
   */
  private static void assertNullPointer(Runnable operation)
  {
    try
    {
      operation.run();
      fail("A required SQL operand must reject null");
    }
    catch (NullPointerException expected)
    {
      assertNotNull(expected.getMessage());
    }
  }

  /**
   * For Template constructor checks. The message must contain the given text.
   */
  private static void assertIllegalArgument(Runnable operation, String message)
  {
    try
    {
      operation.run();
      fail("The invalid internal template must be rejected");
    }
    catch (IllegalArgumentException expected)
    {
      assertTrue(expected.getMessage().contains(message));
    }
  }

  /**
   * Unlike the one-argument overload, this checks a caller-given message instead of "no longer
   * active".
   */
  private static void assertIllegalState(Runnable operation, String message)
  {
    try
    {
      operation.run();
      fail("The invalid internal template state must be rejected");
    }
    catch (IllegalStateException expected)
    {
      assertTrue(expected.getMessage().contains(message));
    }
  }

  /**
   * Requires the public SQLTemplate to be the internal Template at runtime, then casts so that its
   * operations can be inspected.
   */
  private static Template definition(SQLTemplate template)
  {
    assertTrue(
        "The production builder must return its internal immutable definition",
        template instanceof Template);
    return (Template)template;
  }

  private static List<Template.Operation> operations(Template definition)
  {
    return definition.getOperations();
  }

  /**
   * Maps each operation to its kind description, such as "projection", "LEFT_JOIN" or "=", keeping
   * the list order for whole-sequence comparisons.
   */
  private static List<String> names(List<Template.Operation> operations)
  {
    List<String> result = new ArrayList<>();
    for (Template.Operation operation : operations)
    {
      result.add(operation.getKind().getDescription());
    }
    return result;
  }

  /**
   * Each test passes its own schema name. The table is always "objects" with id INTEGER and name
   * VARCHAR, which the expected toString texts such as "objects AS o" and "o.id" rely on.
   */
  private static Schema createSchema(String name)
  {
    IDBSchema schema = DBUtil.createSchema(name);
    IDBTable table = schema.addTable("objects");
    IDBField id = table.addField("id", DBType.INTEGER);
    IDBField nameField = table.addField("name", DBType.VARCHAR);
    return new Schema(schema, table, id, nameField);
  }

  /**
   * Holds the schema, table and two fields of one test. The outer class reads its private fields
   * directly.
   */
  private static class Schema
  {
    private final IDBSchema schema;

    private final IDBTable table;

    private final IDBField id;

    private final IDBField name;

    public Schema(IDBSchema schema, IDBTable table, IDBField id, IDBField name)
    {
      this.schema = schema;
      this.table = table;
      this.id = id;
      this.name = name;
    }
  }
}

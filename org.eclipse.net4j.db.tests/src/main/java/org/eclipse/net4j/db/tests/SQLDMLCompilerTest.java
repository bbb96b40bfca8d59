/*
 * Exercises the fluent SQL model and its compiler end to end. Each test builds a template through
 * the static SQL factories and fluent steps, or through the internal Template and Fragment
 * classes, and compiles it against an H2 or MySQL adapter. It then checks the exact SQL text, the
 * placeholder count and the ordered list of parameter occurrences. Tests build their own schemas,
 * mostly through the schema helper at the bottom, so no test sees another's tables. The helpers
 * read occurrences through the CompiledStatement cast, read per-occurrence metadata from a private
 * field by reflection, and wrap expected-exception checks around lambdas.
 */
package org.eclipse.net4j.db.tests;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.DBUtil;
import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBSchema;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQL;
import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLFragment;
import org.eclipse.net4j.db.dml.SQLOrderItem;
import org.eclipse.net4j.db.dml.SQLParameter;
import org.eclipse.net4j.db.dml.SQLSelectItem;
import org.eclipse.net4j.db.dml.SQLStatement;
import org.eclipse.net4j.db.dml.SQLSubSelect;
import org.eclipse.net4j.db.dml.SQLTableRef;
import org.eclipse.net4j.db.dml.SQLTemplate;
import org.eclipse.net4j.db.dml.fluent.SQLDeleteWhereStep;
import org.eclipse.net4j.db.dml.fluent.SQLInStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectFromStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectHavingStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectJoinedStep;
import org.eclipse.net4j.db.dml.fluent.SQLSelectWhereStep;
import org.eclipse.net4j.db.dml.fluent.SQLUpdateWhereStep;
import org.eclipse.net4j.db.h2.H2Adapter;
import org.eclipse.net4j.db.mysql.MYSQLAdapter;
import org.eclipse.net4j.internal.db.dml.CompiledStatement;
import org.eclipse.net4j.internal.db.dml.Expression;
import org.eclipse.net4j.internal.db.dml.Fragment;
import org.eclipse.net4j.internal.db.dml.ParameterOccurrence;
import org.eclipse.net4j.internal.db.dml.Template;
import org.eclipse.net4j.spi.db.DelegatingDBAdapter;

/**
 * Tests the internal SQL DML compiler and the fluent SQL model.
 */
public class SQLDMLCompilerTest extends TestCase
{
  /**
   * H2 serves as the ANSI reference dialect: the expected strings assume it quotes identifiers
   * with double quotes and doubles any embedded double quote. JUnit 3 creates a new test instance
   * for each test method, so each test gets a fresh adapter from this initializer.
   */
  private final IDBAdapter ansiAdapter = new H2Adapter();

  /**
   * Covers all four statement kinds on an unqualified schema, so table names carry no schema
   * prefix. A literal is inlined into the text rather than bound, so the implicit insert with one
   * SQL.param() and one string literal reports a parameter count of 1, not 2.
   */
  public void testSelectInsertUpdateAndDelete()
  {
    final Schema schema = schema("sales", "people", false);
    final SQLParameter idParameter = SQL.param();
    // build() turns the fluent chain into a template, and compile(adapter) renders that template
    // for one dialect; the same template can be compiled more than once.
    final SQLTemplate select = SQL.select(schema.id, schema.name).from(schema.table).where(schema.id).eq(idParameter)
        .build();
    final SQLStatement selectStatement = select.compile(ansiAdapter);

    assertEquals("SELECT \"id\", \"name\" FROM \"people\" WHERE \"id\" = ?", selectStatement.getSQL());
    assertEquals(1, selectStatement.getParameterCount());
    // The occurrence list holds the very SQLParameter object passed to eq, so the check uses
    // identity rather than equality.
    assertSame(idParameter, occurrences(selectStatement).get(0));

    final SQLStatement implicitInsert = SQL.insertInto(schema.table).values(SQL.param(), SQL.literal("Ada")).build()
        .compile(ansiAdapter);
    assertEquals("INSERT INTO \"people\" VALUES (?, 'Ada')", implicitInsert.getSQL());
    assertEquals(1, implicitInsert.getParameterCount());

    assertEquals("INSERT INTO \"people\" (\"id\", \"name\") VALUES (?, ?)",
        SQL.insertInto(schema.table).columns(schema.id, schema.name).values(SQL.param(), SQL.param()).build()
            .compile(ansiAdapter).getSQL());
    // The set/to form of insert emits columns in call order, name before id here, not in the order
    // the fields were added to the table.
    assertEquals("INSERT INTO \"people\" (\"name\", \"id\") VALUES (?, ?)",
        SQL.insertInto(schema.table).set(schema.name).to(SQL.param()).set(schema.id).to(SQL.param()).build()
            .compile(ansiAdapter).getSQL());

    // SQL.ONE renders as the literal 1, and the arithmetic on the right of an assignment is
    // emitted without parentheses.
    assertEquals("UPDATE \"people\" SET \"name\" = ?, \"id\" = \"id\" + 1 WHERE \"id\" = ?",
        SQL.update(schema.table).set(schema.name).to(SQL.param()).set(schema.id).to(SQL.add(schema.id, SQL.ONE))
            .where(schema.id).eq(SQL.param()).build().compile(ansiAdapter).getSQL());

    assertEquals("DELETE FROM \"people\" WHERE \"id\" = ?",
        SQL.deleteFrom(schema.table).where(schema.id).eq(SQL.param()).build().compile(ansiAdapter).getSQL());
    // With no where step the statement ends after the table name; no empty WHERE is produced.
    assertEquals("DELETE FROM \"people\"", SQL.deleteFrom(schema.table).build().compile(ansiAdapter).getSQL());
  }

  /**
   * The schema is created with qualified set to true, so both table names get the schema prefix,
   * while column names stay bare even inside the sub-select. The same SQLParameter object is used
   * in the projection and in the WHERE, and the compiler yields two separate occurrences for it in
   * rendered order.
   */
  public void testInsertSelectCompilesWithOrderedParametersAndAdapterQuoting()
  {
    final IDBSchema schema = DBUtil.createSchema("copy_data", false, true);
    final IDBTable source = schema.addTable("source_rows");
    final IDBField sourceID = source.addField("source_id", DBType.INTEGER);
    final IDBField sourceName = source.addField("source_name", DBType.VARCHAR);
    final IDBTable target = schema.addTable("target_rows");
    final IDBField targetID = target.addField("target_id", DBType.INTEGER);
    final IDBField targetName = target.addField("target_name", DBType.VARCHAR);
    final SQLParameter value = SQL.param();
    // subSelect() ends the inner select so that it can be embedded as the source of the insert
    // instead of being built as a statement of its own.
    final SQLStatement statement = SQL.insertInto(target).columns(targetID, targetName)
        .select(SQL.select(value, sourceName).from(source).where(sourceID).eq(value).subSelect()).build()
        .compile(ansiAdapter);

    assertEquals(
        "INSERT INTO \"copy_data\".\"target_rows\" (\"target_id\", \"target_name\") "
            + "SELECT ?, \"source_name\" FROM \"copy_data\".\"source_rows\" WHERE \"source_id\" = ?",
        statement.getSQL());
    // Two placeholders come from one parameter object: one in the projection and one in the
    // condition.
    assertEquals(2, statement.getParameterCount());
    assertSame(value, occurrences(statement).get(0));
    assertSame(value, occurrences(statement).get(1));

    // The same model compiled for MySQL differs only in using backticks instead of double quotes.
    final MYSQLAdapter mysql = new MYSQLAdapter();
    assertEquals(
        "INSERT INTO `copy_data`.`target_rows` (`target_id`, `target_name`) "
            + "SELECT ?, `source_name` FROM `copy_data`.`source_rows` WHERE `source_id` = ?",
        SQL.insertInto(target).columns(targetID, targetName)
            .select(SQL.select(value, sourceName).from(source).where(sourceID).eq(value).subSelect()).build()
            .compile(mysql).getSQL());
  }

  /**
   * The target names one column while the sub-select projects two, id and name. The whole chain up
   * to compile runs inside the lambda, so the rejection may happen at build or at compile; the
   * test only requires an IllegalArgumentException whose message contains the given text.
   */
  public void testInsertSelectRejectsProjectionWidthMismatch()
  {
    final Schema schema = schema("insert_select_width", "source", false);
    final IDBTable target = schema.schema.addTable("target");
    final IDBField targetID = target.addField("target_id", DBType.INTEGER);

    assertIllegalArgument(() -> SQL.insertInto(target).columns(targetID)
        .select(SQL.select(schema.id, schema.name).from(schema.table).subSelect()).build().compile(ansiAdapter),
        "does not match target column count");
  }

  /**
   * A correlated EXISTS: the inner table is aliased as locks, and the outer table is referenced
   * without an alias. Inner columns are qualified by the alias and outer columns by the bare table
   * name. The schema is unqualified because createSchema gets false as its third argument. The
   * expected strings are built from quoteIdentifier, so they follow whatever quoting the adapter
   * applies.
   */
  public void testCorrelatedDeleteQualifiesInnerAndOuterColumns()
  {
    final IDBSchema schema = DBUtil.createSchema("durable_locks", false, false);
    final IDBTable lockAreas = schema.addTable("cdo_lock_areas");
    final IDBField lockAreaID = lockAreas.addField("id", DBType.VARCHAR);
    final IDBTable locks = schema.addTable("cdo_locks");
    final IDBField lockAreaIDReference = locks.addField("area_id", DBType.VARCHAR);
    // SQL.table without an alias gives a reference whose columns are qualified by the table name
    // itself, as the expected outer column shows.
    final SQLTableRef outer = SQL.table(lockAreas);
    final SQLTableRef inner = SQL.as(locks, "locks");
    final SQLTemplate delete = SQL.deleteFrom(lockAreas)
        .where(SQL.exists(SQL.selectAll().from(inner).where(SQL.eq(inner.column(lockAreaIDReference), outer.column(lockAreaID)))
            .subSelect()))
        .build();

    // In the FROM item the alias follows the table name directly, with no AS keyword.
    assertEquals("DELETE FROM " + ansiAdapter.quoteIdentifier("cdo_lock_areas") + " WHERE EXISTS (SELECT * FROM "
        + ansiAdapter.quoteIdentifier("cdo_locks") + " " + ansiAdapter.quoteIdentifier("locks") + " WHERE "
        + ansiAdapter.quoteIdentifier("locks") + "." + ansiAdapter.quoteIdentifier("area_id") + " = "
        + ansiAdapter.quoteIdentifier("cdo_lock_areas") + "." + ansiAdapter.quoteIdentifier("id") + ")",
        delete.compile(ansiAdapter).getSQL());

    final MYSQLAdapter mysql = new MYSQLAdapter();
    assertEquals("DELETE FROM " + mysql.quoteIdentifier("cdo_lock_areas") + " WHERE EXISTS (SELECT * FROM "
        + mysql.quoteIdentifier("cdo_locks") + " " + mysql.quoteIdentifier("locks") + " WHERE "
        + mysql.quoteIdentifier("locks") + "." + mysql.quoteIdentifier("area_id") + " = "
        + mysql.quoteIdentifier("cdo_lock_areas") + "." + mysql.quoteIdentifier("id") + ")",
        delete.compile(mysql).getSQL());
  }

  /**
   * sqlRenameField receives the field under its new name plus the old name as a plain string. The
   * test expects each adapter to quote the old name exactly once. The MySQL form restates the
   * column type together with the NOT NULL that follows from the third addField argument.
   */
  public void testSQLRenameFieldQuotesLogicalOldIdentifierExactlyOnce()
  {
    final Schema schema = schema("lob_migration", "cdo_lobs", false);
    final IDBField size = schema.table.addField("lsize", DBType.INTEGER, true);
    final String oldName = "size";

    // A separate H2Adapter instance is used here, although the shared field is also an H2Adapter.
    final H2Adapter h2 = new H2Adapter();
    assertEquals(
        "ALTER TABLE " + h2.quoteIdentifier("cdo_lobs") + " ALTER COLUMN " + h2.quoteIdentifier(oldName)
            + " RENAME TO " + h2.quoteIdentifier("lsize"),
        h2.sqlRenameField(size, oldName));

    final MYSQLAdapter mysql = new MYSQLAdapter();
    assertEquals(
        "ALTER TABLE " + mysql.quoteIdentifier("cdo_lobs") + " CHANGE COLUMN " + mysql.quoteIdentifier(oldName) + " "
            + mysql.quoteIdentifier("lsize") + " INTEGER NOT NULL",
        mysql.sqlRenameField(size, oldName));
  }

  /**
   * Uses a qualified schema. SQL.all(employee) renders an alias-qualified wildcard, as("total") on
   * an aggregate renders AS with a quoted alias, and the table alias follows the schema-qualified
   * table name without AS.
   */
  public void testDistinctAliasesQualifiedColumnsAndWildcards()
  {
    final Schema schema = schema("hr", "employees", true);
    final SQLTableRef employee = schema.table.as("e");
    final SQLTemplate template = SQL.selectDistinct(SQL.all(employee),
        SQL.count(schema.id).as("total")).from(employee).build();
    assertEquals("SELECT DISTINCT \"e\".*, COUNT(\"id\") AS \"total\" FROM \"hr\".\"employees\" \"e\"",
        template.compile(ansiAdapter).getSQL());
    // selectAll() renders a bare *, with no alias qualification.
    assertEquals("SELECT * FROM \"hr\".\"employees\"",
        SQL.selectAll().from(schema.table).build().compile(ansiAdapter).getSQL());
    // A column taken through an alias reference is qualified by that alias, even when only one
    // table is in FROM.
    assertEquals("SELECT \"e\".\"id\" FROM \"hr\".\"employees\" \"e\"",
        SQL.select(employee.column(schema.id)).from(employee).build().compile(ansiAdapter).getSQL());
  }

  /**
   * Two from() calls are combined as a CROSS JOIN and wrapped in parentheses, so the joins that
   * follow apply to the pair as a whole. The joins then appear in the order they were called. ON
   * operands print in the order given, so d.id = c.id is not reordered.
   */
  public void testJoinsRespectSourceAndFluentOrder()
  {
    final Schema schema = schema("joins", "a", true);
    final IDBField firstID = schema.id;
    final IDBTable second = schema.schema.addTable("b");
    final IDBTable third = schema.schema.addTable("c");
    final IDBField thirdID = third.addField("id", DBType.INTEGER);
    final IDBTable fourth = schema.schema.addTable("d");
    final IDBField fourthID = fourth.addField("id", DBType.INTEGER);

    final SQLTableRef a = schema.table.as("a");
    final SQLTableRef b = second.as("b");
    final SQLTableRef c = third.as("c");
    final SQLTableRef d = fourth.as("d");

    // join gives INNER JOIN and leftJoin gives LEFT JOIN; each on(...).eq(...) pair becomes that
    // join's ON clause.
    final SQLTemplate template = SQL.selectAll().from(a).from(b)
        .join(c).on(a.column(firstID)).eq(c.column(thirdID))
        .leftJoin(d).on(d.column(fourthID)).eq(c.column(thirdID))
        .build();

    assertEquals("SELECT * FROM (\"joins\".\"a\" \"a\" CROSS JOIN \"joins\".\"b\" \"b\") "
        + "INNER JOIN \"joins\".\"c\" \"c\" ON \"a\".\"id\" = \"c\".\"id\" "
        + "LEFT JOIN \"joins\".\"d\" \"d\" ON \"d\".\"id\" = \"c\".\"id\"",
        template.compile(ansiAdapter).getSQL());
  }

  /**
   * Checks that parentheses are added only where precedence needs them. An OR operand of AND is
   * grouped, and an addition inside a multiplication is grouped. The top-level chain from
   * where(...).and(...) gets no outer parentheses.
   */
  public void testConditionAndArithmeticPrecedence()
  {
    final Schema schema = schema("logic", "items", false);
    final SQLParameter first = SQL.param();
    final SQLParameter second = SQL.param();
    final SQLParameter third = SQL.param();

    final SQLTemplate template = SQL.selectAll().from(schema.table)
        .where(SQL.eq(schema.id, first).or(SQL.eq(schema.name, second)))
        .and(SQL.eq(SQL.multiply(SQL.add(schema.id, SQL.literal(2)), schema.id), third)).build();

    assertEquals(
        "SELECT * FROM \"items\" WHERE (\"id\" = ? OR \"name\" = ?) AND (\"id\" + 2) * \"id\" = ?",
        template.compile(ansiAdapter).getSQL());
    // Occurrences follow the rendered left-to-right order: first and second from the grouped OR,
    // then third from the arithmetic comparison.
    assertEquals(Arrays.asList(first, second, third), occurrences(template.compile(ansiAdapter)));

    // NOT applied to an OR keeps the OR in parentheses; without them NOT would bind only to the
    // first comparison.
    final SQLCondition nested = SQL.not(SQL.eq(schema.id, first).or(SQL.isNull(schema.name)));
    assertEquals("SELECT * FROM \"items\" WHERE NOT (\"id\" = ? OR \"name\" IS NULL)",
        SQL.selectAll().from(schema.table).where(nested).build().compile(ansiAdapter).getSQL());

    // A condition used as a comparison operand keeps its grouping, as a recorded or built comparison.
    assertEquals("SELECT * FROM \"items\" WHERE \"id\" = (\"name\" IS NULL)", SQL.selectAll().from(schema.table)
        .where(schema.id).eq(SQL.isNull(schema.name)).build().compile(ansiAdapter).getSQL());
    // A comparison used as the left operand of another comparison is parenthesised, just as the
    // right-hand IS NULL operand is in the previous assertion.
    assertEquals("SELECT * FROM \"items\" WHERE (\"id\" = ?) = \"name\"", SQL.selectAll().from(schema.table)
        .where(SQL.eq(SQL.eq(schema.id, first), schema.name)).build().compile(ansiAdapter).getSQL());
  }

  /**
   * An IN value list with one parameter object used twice, a literal and a second parameter
   * renders four items but only three placeholders, because the literal 7 is inlined. The repeated
   * object gives two occurrences in list order.
   */
  public void testAbsAndInValueListsPreserveOrderingAndTypeInference()
  {
    final Schema schema = schema("structured_in", "items", false);
    final SQLParameter repeated = SQL.param();
    final SQLParameter second = SQL.param();
    // The left operand id is an INTEGER field, and that is where the parameters' inferred type
    // comes from.
    final SQLCondition condition = SQL.in(schema.id, repeated, SQL.literal(7), repeated, second);

    final SQLStatement statement = SQL.selectAll().from(schema.table).where(condition).build()
        .compile(ansiAdapter);
    assertEquals("SELECT * FROM \"items\" WHERE \"id\" IN (?, 7, ?, ?)", statement.getSQL());
    assertEquals(Arrays.asList(repeated, repeated, second), occurrences(statement));

    // INTEGER inference proves that repeated and second are lowered as the IN value
    // list operands rather than merely tagged as being inside the condition.
    final List<ParameterOccurrence> parameterOccurrences = parameterMetadata(statement);
    assertEquals(DBType.INTEGER, parameterOccurrences.get(0).getInferredType());
    assertEquals(DBType.INTEGER, parameterOccurrences.get(1).getInferredType());
    assertEquals(DBType.INTEGER, parameterOccurrences.get(2).getInferredType());

    // A one-shot iterable proves the model retains no second traversal dependency.
    final Iterable<SQLExpression> oneShot = new Iterable<SQLExpression>()
    {
      // Set by the first iterator() call. Any later call throws, so the test fails if SQL.in,
      // build or compile walks the iterable a second time.
      private boolean consumed;

      @Override
      public Iterator<SQLExpression> iterator()
      {
        // The exception propagates out of whichever step traverses again, which turns a hidden
        // second pass into a test error.
        if (consumed)
        {
          throw new IllegalStateException("Iterable was traversed more than once");
        }

        consumed = true;
        // Each call would build a new list; only the consumed flag limits the iterable to one use.
        return Arrays.<SQLExpression>asList(SQL.literal(4), repeated).iterator();
      }
    };

    final SQLStatement oneShotStatement = SQL.selectAll().from(schema.table)
        .where(SQL.in(schema.id, oneShot)).build().compile(ansiAdapter);
    assertEquals("SELECT * FROM \"items\" WHERE \"id\" IN (4, ?)", oneShotStatement.getSQL());
    // The literal 4 adds no occurrence, so the parameter is the first and only entry.
    assertSame(repeated, occurrences(oneShotStatement).get(0));

    // Calling not() on an IN condition renders NOT before the left operand with no parentheses
    // around the IN.
    assertEquals("SELECT * FROM \"items\" WHERE NOT \"id\" IN (?, 7, ?, ?)",
        SQL.selectAll().from(schema.table).where(SQL.in(schema.id, repeated, SQL.literal(7), repeated, second)
            .not()).build().compile(ansiAdapter).getSQL());

    // The test expects no inferred type (null) for the parameter inside ABS(id + ?) in the
    // projection, and INTEGER for the parameter compared with ABS(id) in the WHERE.
    final SQLStatement abs = SQL.select(SQL.abs(SQL.add(schema.id, SQL.param())))
        .from(schema.table).where(SQL.eq(SQL.abs(schema.id), second)).build().compile(ansiAdapter);
    assertEquals("SELECT ABS(\"id\" + ?) FROM \"items\" WHERE ABS(\"id\") = ?", abs.getSQL());
    // parameterMetadata is called twice here; each call reads the same private list from the same
    // statement.
    assertEquals(Arrays.asList(null, DBType.INTEGER),
        Arrays.asList(parameterMetadata(abs).get(0).getInferredType(), parameterMetadata(abs).get(1).getInferredType()));
  }

  /**
   * Covers building an IN list step by step through the fluent step and using IDBTable.Provider
   * wherever a table is accepted. It also checks how empty IN lists are rejected: the factories
   * throw IllegalArgumentException, and the fluent step throws IllegalStateException at end().
   */
  public void testIncrementalInListsAndProviderResolution()
  {
    final Schema schema = schema("incremental_in", "items", false);
    final SQLParameter first = SQL.param();
    final SQLParameter second = SQL.param();

    // Adding the same parameter repeatedly intentionally creates independent occurrences with a
    // deterministic order matching the added operands.
    final SQLInStep<SQLSelectWhereStep> in = SQL.selectAll().from(schema.table).where(schema.id).in();
    // add returns the step, so calls chain; addAll appends in list order, which gives first,
    // second, first.
    in.add(first).addAll(Arrays.asList(second, first));
    // end() closes the list and returns the where step, so and() can continue the condition.
    final SQLStatement statement = in.end().and(SQL.eq(schema.name, SQL.literal("Ada"))).build()
        .compile(ansiAdapter);

    // After end(), the step reports itself as no longer active and refuses more values, so a step
    // kept past end() cannot change the statement.
    assertIllegalState(() -> in.add(SQL.param()), "no longer active");
    assertEquals("SELECT * FROM \"items\" WHERE \"id\" IN (?, ?, ?) AND \"name\" = 'Ada'",
        statement.getSQL());
    assertEquals(Arrays.asList(first, second, first), occurrences(statement));

    // A one-element array lets the lambda count calls, since a lambda can only capture effectively
    // final locals.
    final int[] resolutions = new int[1];
    final IDBTable.Provider provider = () -> {
      resolutions[0]++;
      return schema.table;
    };

    // The provider has been resolved once by the time build returns, and compiling does not
    // resolve it again; the count stays 1 across compile.
    final SQLTemplate insert = SQL.insertInto(provider).values(SQL.literal(1), SQL.literal("x")).build();
    assertEquals(1, resolutions[0]);
    assertEquals("INSERT INTO \"items\" VALUES (1, 'x')", insert.compile(ansiAdapter).getSQL());
    assertEquals(1, resolutions[0]);
    // Update, delete, table and select all accept the same provider; the counter is not checked
    // after these calls.
    assertEquals("UPDATE \"items\" SET \"name\" = 'x'",
        SQL.update(provider).set(schema.name).to(SQL.literal("x")).build().compile(ansiAdapter).getSQL());
    assertEquals("DELETE FROM \"items\"", SQL.deleteFrom(provider).build().compile(ansiAdapter).getSQL());
    assertSame(schema.table, SQL.table(provider).getTable());
    assertEquals("SELECT * FROM \"items\"",
        SQL.selectAll().from(provider).build().compile(ansiAdapter).getSQL());
    // SQL.as on a provider gives an aliased reference, rendered as the table name followed by the
    // quoted alias.
    assertEquals("SELECT * FROM \"items\" \"it\"",
        SQL.selectAll().from(SQL.as(provider, "it")).build().compile(ansiAdapter).getSQL());

    final SQLStatement joined = SQL.selectAll().from(schema.table).leftJoin(provider).on(schema.id)
        .eq(schema.id).build().compile(ansiAdapter);
    // Only the join part is checked; both sides of the ON use the same unqualified column.
    assertTrue(joined.getSQL().contains("LEFT JOIN \"items\" ON"));
    // Both a null provider and a provider that returns null make SQL.table throw
    // NullPointerException.
    assertNullPointer(() -> SQL.table((IDBTable.Provider)null));
    assertNullPointer(() -> SQL.table((IDBTable.Provider)() -> null));
    // The array form and the collection form of SQL.in both reject an empty value list at once,
    // before any build or compile.
    assertIllegalArgument(
        () -> SQL.in(schema.id, new SQLExpression[0]), "IN value list must not be empty");
    assertIllegalArgument(
        () -> SQL.in(schema.id, Collections.<SQLExpression>emptyList()),
        "IN value list must not be empty");

    // An IN step that was opened but given no values fails only when end() is called.
    final SQLInStep<?> empty = SQL.selectAll().from(schema.table).where(schema.id).in();
    assertIllegalState(empty::end, "must not be empty");
  }

  /**
   * The fluent chain adds no grouping, so the rendered text falls under SQL's own precedence,
   * where AND binds tighter than OR. id = ? OR (name = ? AND id = ?) is what the database would
   * read. Building the same logic as SQLCondition objects groups each composite explicitly.
   * Parameter order is the same in all three forms.
   */
  public void testFluentSQLPrecedenceAndExplicitGrouping()
  {
    final Schema schema = schema("condition_precedence", "items", false);
    final SQLParameter first = SQL.param();
    final SQLParameter second = SQL.param();
    final SQLParameter third = SQL.param();

    final SQLStatement fluent = SQL.selectAll().from(schema.table).where(schema.id).eq(first)
        .or(schema.name).eq(second)
        .and(schema.id).eq(third)
        .build().compile(ansiAdapter);

    assertEquals("SELECT * FROM \"items\" WHERE \"id\" = ? OR \"name\" = ? AND \"id\" = ?",
        fluent.getSQL());
    assertEquals(Arrays.asList(first, second, third), occurrences(fluent));

    // or(...).and(...) on condition objects groups the OR before the AND.
    final SQLCondition grouped = SQL.eq(schema.id, first).or(SQL.eq(schema.name, second))
        .and(SQL.eq(schema.id, third));
    final SQLStatement explicitlyGrouped = SQL.selectAll().from(schema.table).where(grouped).build()
        .compile(ansiAdapter);

    // Passed to where as one condition, the whole composite is wrapped again in outer parentheses.
    assertEquals("SELECT * FROM \"items\" WHERE ((\"id\" = ? OR \"name\" = ?) AND \"id\" = ?)",
        explicitlyGrouped.getSQL());
    assertEquals(Arrays.asList(first, second, third), occurrences(explicitlyGrouped));

    // Here the OR is one condition and and() continues the where step, so only the OR is grouped.
    final SQLStatement composed = SQL.selectAll().from(schema.table)
        .where(SQL.eq(schema.id, first).or(SQL.eq(schema.name, second)))
        .and(SQL.eq(schema.id, third))
        .build().compile(ansiAdapter);

    assertEquals("SELECT * FROM \"items\" WHERE (\"id\" = ? OR \"name\" = ?) AND \"id\" = ?",
        composed.getSQL());
    assertEquals(Arrays.asList(first, second, third), occurrences(composed));
  }

  /**
   * validateSQLLiteral is called once per literal at compile time, not at build. The counter stays
   * 0 after build and rises by one with each compile that meets a literal. Both rejected and
   * accepted literals are counted, and the counter reaches 4 after the accepted literal 7.
   */
  public void testAdapterSQLLiteralValidationAndDelegation()
  {
    final Schema schema = schema("literal_validation", "items", false);
    final int[] validations = new int[1];
    // An anonymous H2Adapter subclass overrides the validation hook to count calls and reject two
    // chosen literal types.
    final IDBAdapter validatingAdapter = new H2Adapter()
    {
      @Override
      public void validateSQLLiteral(Object value)
      {
        ++validations[0];

        // Only Boolean and Time are rejected, so the integer literal in the last assertion passes.
        if (value instanceof Boolean || value instanceof Time)
        {
          throw new IllegalArgumentException(
              "Unsupported test literal type: " + value.getClass().getName());
        }
      }
    };

    final SQLTemplate booleanTemplate = SQL.select(SQL.literal(Boolean.TRUE)).from(schema.table).build();
    assertEquals(0, validations[0]);
    assertIllegalArgument(
        () -> booleanTemplate.compile(validatingAdapter),
        "Unsupported test literal type: java.lang.Boolean");
    assertEquals(1, validations[0]);

    // DelegatingDBAdapter forwards validation to the wrapped adapter: the same message comes back
    // and the counter rises from 1 to 2.
    final IDBAdapter delegating = new DelegatingDBAdapter(validatingAdapter);
    assertIllegalArgument(
        () -> booleanTemplate.compile(delegating),
        "Unsupported test literal type: java.lang.Boolean");
    assertEquals(2, validations[0]);

    final SQLTemplate timeTemplate = SQL.select(SQL.literal(Time.valueOf("12:34:56"))).from(schema.table).build();
    assertIllegalArgument(
        () -> timeTemplate.compile(delegating),
        "Unsupported test literal type: java.sql.Time");
    assertEquals(3, validations[0]);

    assertEquals("SELECT 7 FROM \"items\"", SQL.select(SQL.literal(7)).from(schema.table).build()
        .compile(delegating).getSQL());
    assertEquals(4, validations[0]);
  }

  /**
   * java.sql Date, Time and Timestamp are mutable. The test changes the caller's originals after
   * the literals are created, and also changes the objects returned by getOperands. It then
   * expects the compiled SQL to show the values the literals were first given, including the
   * nanoseconds of the timestamp. So the literal must not share its value object with the caller,
   * on the way in or on the way out.
   */
  public void testMutableTemporalLiteralsAreDefensiveSnapshots()
  {
    final Schema schema = schema("temporal_snapshot", "items", false);
    final Date date = Date.valueOf("2026-10-13");
    final Time time = Time.valueOf("12:34:56");
    final Timestamp timestamp = Timestamp.valueOf("2026-10-13 12:34:56.123456789");

    // The cast to the internal Expression type gives access to getOperands, whose first entry is
    // the literal's value.
    final Expression dateLiteral = (Expression)SQL.literal(date);
    final Expression timeLiteral = (Expression)SQL.literal(time);
    final Expression timestampLiteral = (Expression)SQL.literal(timestamp);
    final SQLTemplate template = SQL.select(dateLiteral, timeLiteral, timestampLiteral).from(schema.table).build();

    // The originals are set to the epoch, and the timestamp's nanoseconds are cleared separately,
    // because setTime alone does not clear sub-millisecond nanoseconds.
    date.setTime(0L);
    time.setTime(0L);
    timestamp.setTime(0L);
    timestamp.setNanos(0);
    ((Date)dateLiteral.getOperands().get(0)).setTime(1L);
    ((Time)timeLiteral.getOperands().get(0)).setTime(1L);
    // The object handed out by getOperands is changed too, so the compiled text must not come from
    // that object.
    final Timestamp exposedTimestamp = (Timestamp)timestampLiteral.getOperands().get(0);
    exposedTimestamp.setTime(1L);
    exposedTimestamp.setNanos(1);

    assertEquals(
        "SELECT DATE '2026-10-13', TIME '12:34:56', "
            + "TIMESTAMP '2026-10-13 12:34:56.123456789' FROM \"items\"",
        template.compile(ansiAdapter).getSQL());
  }

  /**
   * count() with no argument renders COUNT(*). having(...).gt(param) yields HAVING ... > ?.
   * orderBy takes explicit ascending and descending items, and thenByDesc appends one more
   * descending item after them.
   */
  public void testGroupingAggregatesAndOrdering()
  {
    final Schema schema = schema("report", "events", false);
    final SQLTemplate template = SQL.select(schema.name, SQL.count().as("event_count")).from(schema.table)
        .groupBy(schema.name, schema.id).having(SQL.count(schema.id)).gt(SQL.param())
        .orderBy(SQL.asc(schema.name), SQL.desc(SQL.sum(schema.id))).thenByDesc(SQL.max(schema.id))
        .build();

    assertEquals(
        "SELECT \"name\", COUNT(*) AS \"event_count\" FROM \"events\" "
            + "GROUP BY \"name\", \"id\" HAVING COUNT(\"id\") > ? "
            + "ORDER BY \"name\" ASC, SUM(\"id\") DESC, MAX(\"id\") DESC",
        template.compile(ansiAdapter).getSQL());
  }

  /**
   * Covers the remaining factories. Aggregate functions wrap their argument, and subtract and
   * divide render as infix operators. For predicates, SQL.and and the .and calls after it form one
   * AND chain in a single pair of parentheses, while the nested SQL.or keeps its own.
   */
  public void testExpressionAndConditionFactories()
  {
    final Schema schema = schema("operators", "values", false);
    final SQLParameter parameter = SQL.param();
    // This sub-select has no parameters, so it adds no occurrences wherever it is embedded.
    final SQLSubSelect subquery = SQL.select(schema.id).from(schema.table).subSelect();

    final SQLTemplate aggregates = SQL.select(SQL.countDistinct(schema.id), SQL.min(schema.id),
        SQL.max(schema.id), SQL.sum(schema.id), SQL.avg(schema.id), SQL.subtract(schema.id, SQL.ONE),
        SQL.divide(schema.id, SQL.literal(2))).from(schema.table).build();
    assertEquals("SELECT COUNT(DISTINCT \"id\"), MIN(\"id\"), MAX(\"id\"), SUM(\"id\"), "
        + "AVG(\"id\"), \"id\" - 1, \"id\" / 2 FROM \"values\"", aggregates.compile(ansiAdapter).getSQL());

    // One parameter object is used in five comparisons (ne, lt, le, gt, ge), so five occurrences
    // are expected. The like, between, null checks and IN sub-select add none.
    final SQLCondition predicates = SQL.and(SQL.ne(schema.id, parameter), SQL.or(SQL.lt(schema.id, parameter),
        SQL.le(schema.id, parameter))).and(SQL.gt(schema.id, parameter)).and(SQL.ge(schema.id, parameter))
        .and(SQL.like(schema.name, SQL.literal("A%"))).and(SQL.between(schema.id, SQL.ONE, SQL.literal(9)))
        .and(SQL.isNull(schema.name).not()).and(SQL.isNotNull(schema.id))
        .and(SQL.in(schema.id, subquery));
    final SQLStatement statement = SQL.selectAll().from(schema.table).where(predicates).build()
        .compile(ansiAdapter);

    assertEquals(
        "SELECT * FROM \"values\" WHERE (\"id\" <> ? AND (\"id\" < ? OR \"id\" <= ?) AND "
            + "\"id\" > ? AND \"id\" >= ? AND \"name\" LIKE 'A%' AND \"id\" BETWEEN 1 AND 9 "
            + "AND NOT \"name\" IS NULL AND \"id\" IS NOT NULL "
            + "AND \"id\" IN (SELECT \"id\" FROM \"values\"))",
        statement.getSQL());
    assertEquals(Arrays.asList(parameter, parameter, parameter, parameter, parameter), occurrences(statement));

    // The fluent in(subquery) step renders the same text as the SQL.in factory.
    assertEquals("SELECT * FROM \"values\" WHERE \"id\" IN (SELECT \"id\" FROM \"values\")",
        SQL.selectAll().from(schema.table).where(schema.id).in(subquery).build().compile(ansiAdapter).getSQL());
  }

  /**
   * Fragments mix raw text with parameters and columns. expression() renders the fragment bare as
   * a projection item. condition() is wrapped in parentheses when used as the WHERE clause.
   * Parameters from both fragments appear in rendered order.
   */
  public void testFragmentsAsExpressionsAndConditions()
  {
    final Schema schema = schema("fragments", "parts", false);
    final SQLParameter projectionParameter = SQL.param();
    final SQLParameter conditionParameter = SQL.param();

    // sql() adds raw text and param() adds a placeholder tied to that parameter object; build()
    // freezes the parts.
    final SQLFragment projection = SQL.fragment().sql("COALESCE(").param(projectionParameter).sql(", 0)")
        .build();
    // column() renders the field through the adapter's quoting, unlike the raw text around it.
    final SQLFragment condition = SQL.fragment().column(schema.id).sql(" = ").param(conditionParameter).build();
    final SQLStatement statement = SQL.select(projection.expression()).from(schema.table)
        .where(condition.condition()).build().compile(ansiAdapter);

    assertEquals("SELECT COALESCE(?, 0) FROM \"parts\" WHERE (\"id\" = ?)", statement.getSQL());
    assertEquals(Arrays.asList(projectionParameter, conditionParameter), occurrences(statement));
  }

  /**
   * The compiler cannot see operators inside fragment text, so it treats fragments as opaque. As
   * conditions they are wrapped when combined, negated, or used alone as the WHERE. As expressions
   * they are wrapped when used as operands of arithmetic or comparison, but left bare as a whole
   * projection item.
   */
  public void testFragmentExpressionPrecedence()
  {
    final Schema schema = schema("fragment_precedence", "items", false);
    final SQLCondition fragmentOr = SQL.fragment().sql("a = 1 OR b = 2").build().condition();
    final SQLCondition fragmentAnd = SQL.fragment().sql("a = 1 AND b = 2").build().condition();

    assertEquals("SELECT * FROM \"items\" WHERE (a = 1 OR b = 2) AND \"id\" = 3",
        SQL.selectAll().from(schema.table).where(fragmentOr).and(SQL.eq(schema.id, SQL.literal(3))).build()
            .compile(ansiAdapter).getSQL());

    assertEquals("SELECT * FROM \"items\" WHERE (a = 1 AND b = 2) OR \"id\" = 3",
        SQL.selectAll().from(schema.table).where(fragmentAnd).or(SQL.eq(schema.id, SQL.literal(3))).build()
            .compile(ansiAdapter).getSQL());

    assertEquals("SELECT * FROM \"items\" WHERE NOT (a = 1 OR b = 2)",
        SQL.selectAll().from(schema.table).where(SQL.not(fragmentOr)).build().compile(ansiAdapter).getSQL());

    // The fragment alone as the WHERE is still wrapped, because its inner operators are unknown to
    // the compiler.
    assertEquals("SELECT * FROM \"items\" WHERE (a = 1 OR b = 2)",
        SQL.selectAll().from(schema.table).where(fragmentOr).build().compile(ansiAdapter).getSQL());

    final SQLExpression expression = SQL.fragment().sql("left + right").build().expression();
    assertEquals("SELECT (left + right) + 1 FROM \"items\"",
        SQL.select(SQL.add(expression, SQL.ONE)).from(schema.table).build().compile(ansiAdapter).getSQL());
    assertEquals("SELECT (left = 1 OR right = 2) = \"id\" FROM \"items\"",
        SQL.select(SQL.eq(SQL.fragment().sql("left = 1 OR right = 2").build().expression(),
            schema.id)).from(schema.table).build().compile(ansiAdapter).getSQL());

    assertEquals("SELECT \"id\" = (left = 1 OR right = 2) FROM \"items\"",
        SQL.select(SQL.eq(schema.id, SQL.fragment().sql("left = 1 OR right = 2").build().expression()))
            .from(schema.table).build().compile(ansiAdapter).getSQL());

    // As a top-level projection item the fragment is emitted exactly as written.
    assertEquals("SELECT left = 1 OR right = 2 FROM \"items\"",
        SQL.select(SQL.fragment().sql("left = 1 OR right = 2").build().expression()).from(schema.table)
            .build().compile(ansiAdapter).getSQL());
  }

  /**
   * The same wrapping applies to fragments in an ON clause, a HAVING clause and the value of an
   * update assignment. A fragment nested inside another fragment is spliced in as plain text.
   */
  public void testFragmentPrecedenceAcrossClausesAndParameterOrder()
  {
    final Schema schema = schema("fragment_clauses", "items", false);
    final IDBTable joined = schema.schema.addTable("joined_items");
    // This condition is reused for both the join and the having assertions.
    final SQLCondition onCondition = SQL.fragment().sql("left_value = 1 OR right_value = 2").build().condition();

    assertEquals("SELECT * FROM \"items\" INNER JOIN \"joined_items\" ON "
        + "(left_value = 1 OR right_value = 2)",
        SQL.selectAll().from(schema.table).join(joined).on(onCondition).build().compile(ansiAdapter).getSQL());

    assertEquals("SELECT COUNT(*) FROM \"items\" GROUP BY \"id\" HAVING "
        + "(left_value = 1 OR right_value = 2)",
        SQL.select(SQL.count()).from(schema.table).groupBy(schema.id)
            .having(onCondition).build().compile(ansiAdapter).getSQL());

    assertEquals("UPDATE \"items\" SET \"id\" = (left_value = 1 OR right_value = 2)",
        SQL.update(schema.table).set(schema.id)
            .to(SQL.fragment().sql("left_value = 1 OR right_value = 2").build().expression()).build()
            .compile(ansiAdapter).getSQL());

    // A nested raw fragment must not change the parent's lexical scope.
    final SQLFragment nested = SQL.fragment().sql("a OR b").build();
    // SQL.build on a fragment compiles it as a whole statement, with no surrounding clauses.
    assertEquals("prefix a OR b suffix",
        SQL.build(SQL.fragment().sql("prefix ").fragment(nested).sql(" suffix").build()).compile(ansiAdapter)
            .getSQL());

    // Fragment parameters are emitted exactly in rendered order.
    final SQLParameter first = SQL.param();
    final SQLParameter second = SQL.param();
    final SQLParameter third = SQL.param();
    // The fragment's first and second parameters come before third from the following and(), which
    // is the rendered order.
    final SQLFragment parameterizedCondition = SQL.fragment().sql("left_value = ").param(first)
        .sql(" OR right_value = ").param(second).build();
    final SQLStatement statement = SQL.selectAll().from(schema.table)
        .where(parameterizedCondition.condition()).and(SQL.eq(schema.id, third)).build()
        .compile(ansiAdapter);

    assertEquals("SELECT * FROM \"items\" WHERE "
        + "(left_value = ? OR right_value = ?) AND \"id\" = ?",
        statement.getSQL());
    assertEquals(3, statement.getParameterCount());
    assertSame(first, occurrences(statement).get(0));
    assertSame(second, occurrences(statement).get(1));
    assertSame(third, occurrences(statement).get(2));
  }

  /**
   * Occurrence order follows the rendered text, not the order in which the parameters were
   * created. selectParameter was created first, yet conditionParameter comes first, because it
   * lies inside the scalar sub-select at the start of the text. fragmentParameter follows, then
   * selectParameter and finalParameter.
   */
  public void testSubqueriesFragmentsAndRenderedParameterOrder()
  {
    final Schema schema = schema("nested", "records", false);
    final SQLParameter selectParameter = SQL.param();
    final SQLParameter conditionParameter = SQL.param();
    final SQLParameter fragmentParameter = SQL.param();
    final SQLSubSelect subquery = SQL.select(schema.id).from(schema.table)
        .where(schema.name).eq(conditionParameter).subSelect();
    // SQL.scalar wraps the sub-select in parentheses where it appears inside the fragment.
    final SQLFragment inner = SQL.fragment().sql("COALESCE(").expression(SQL.scalar(subquery)).sql(", ")
        .param(fragmentParameter).sql(")").build();
    final SQLParameter finalParameter = SQL.param();
    // The outer fragment embeds the inner one with fragment() and adds its own column and
    // parameters around it.
    final SQLFragment outer = SQL.fragment().sql("(").fragment(inner).sql(" = ").column(schema.id).sql(") AND ")
        .param(selectParameter).sql(" = ").param(finalParameter).build();

    final SQLStatement fragmentStatement = SQL.build(outer).compile(ansiAdapter);
    assertEquals("(COALESCE((SELECT \"id\" FROM \"records\" WHERE \"name\" = ?), ?) = \"id\") AND ? = ?",
        fragmentStatement.getSQL());
    assertEquals(Arrays.asList(conditionParameter, fragmentParameter, selectParameter, finalParameter),
        occurrences(fragmentStatement));
    assertEquals(4, fragmentStatement.getParameterCount());

    // The same sub-select is embedded twice, once under EXISTS and once under NOT EXISTS, so its
    // single parameter yields two occurrences.
    final SQLTemplate exists = SQL.selectAll().from(schema.table)
        .where(SQL.exists(subquery).or(SQL.notExists(subquery))).build();
    final SQLStatement existsStatement = exists.compile(ansiAdapter);
    assertEquals("SELECT * FROM \"records\" WHERE (EXISTS (SELECT \"id\" FROM \"records\" WHERE "
        + "\"name\" = ?) OR NOT EXISTS (SELECT \"id\" FROM \"records\" WHERE \"name\" = ?))",
        existsStatement.getSQL());
    assertEquals(Arrays.asList(conditionParameter, conditionParameter), occurrences(existsStatement));
  }

  /**
   * Scalar and IN sub-selects must project exactly one column; a width of 2 is rejected with a
   * message that reports the count found. The check applies to both the SQL.in factory and the
   * fluent in() step. EXISTS and NOT EXISTS skip the check.
   */
  public void testScalarAndInSubqueriesRequireOneProjection()
  {
    final Schema schema = schema("subquery_width", "records", false);
    final SQLSubSelect oneColumn = SQL.select(schema.id).from(schema.table).subSelect();
    final SQLSubSelect twoColumns = SQL.select(schema.id, schema.name).from(schema.table).subSelect();

    assertEquals("SELECT (SELECT \"id\" FROM \"records\") FROM \"records\"",
        SQL.select(SQL.scalar(oneColumn)).from(schema.table).build().compile(ansiAdapter).getSQL());
    assertIllegalArgument(
        () -> SQL.select(SQL.scalar(twoColumns)).from(schema.table).build().compile(ansiAdapter),
        "scalar subquery: expected exactly one projected column but found 2");

    assertEquals("SELECT * FROM \"records\" WHERE \"id\" IN (SELECT \"id\" FROM \"records\")",
        SQL.selectAll().from(schema.table).where(SQL.in(schema.id, oneColumn)).build().compile(ansiAdapter)
            .getSQL());
    assertEquals("SELECT * FROM \"records\" WHERE \"id\" IN (SELECT \"id\" FROM \"records\")",
        SQL.selectAll().from(schema.table).where(schema.id).in(oneColumn).build().compile(ansiAdapter)
            .getSQL());
    assertIllegalArgument(
        () -> SQL.selectAll().from(schema.table).where(SQL.in(schema.id, twoColumns)).build()
            .compile(ansiAdapter),
        "IN subquery: expected exactly one projected column but found 2");
    assertIllegalArgument(
        () -> SQL.selectAll().from(schema.table).where(schema.id).in(twoColumns).build()
            .compile(ansiAdapter),
        "IN subquery: expected exactly one projected column but found 2");

    // EXISTS deliberately permits a multi-column projection; the compiler does not
    // synthesize SELECT 1 or another projection that changes user-authored SQL.
    assertEquals("SELECT * FROM \"records\" WHERE EXISTS (SELECT \"id\", \"name\" FROM \"records\")",
        SQL.selectAll().from(schema.table).where(SQL.exists(twoColumns)).build().compile(ansiAdapter)
            .getSQL());
    assertEquals("SELECT * FROM \"records\" WHERE NOT EXISTS (SELECT \"id\", \"name\" FROM \"records\")",
        SQL.selectAll().from(schema.table).where(SQL.notExists(twoColumns)).build().compile(ansiAdapter)
            .getSQL());
  }

  /**
   * The width of a wildcard comes from the field count of the table behind each FROM item.
   * one_column has 1 field and three_column has 3. Worked examples: the join gives 1 + 3 = 4; two
   * one_column items plus the join give 1 + 1 + 3 = 5; three_column joined to itself gives 3 + 3 =
   * 6.
   */
  public void testSubqueryProjectionWidthsWithWildcardsAndExpressions()
  {
    final Schema schema = schema("wildcard_width", "records", false);
    final IDBTable oneColumnTable = schema.schema.addTable("one_column");
    final IDBField oneColumn = oneColumnTable.addField("value", DBType.INTEGER);
    final IDBTable threeColumnTable = schema.schema.addTable("three_column");
    final IDBField first = threeColumnTable.addField("first", DBType.INTEGER);
    // These fields are added without keeping a reference, yet they still count toward the wildcard
    // width; their types do not matter.
    threeColumnTable.addField("second", DBType.VARCHAR);
    threeColumnTable.addField("third", DBType.BOOLEAN);
    final SQLTableRef oneAlias = oneColumnTable.as("one");
    final SQLTableRef threeAlias = threeColumnTable.as("three");

    // A qualified wildcard is resolved from the aliased single-table FROM item.
    final SQLSubSelect qualifiedSingle = SQL.select(SQL.all(oneAlias)).from(oneAlias).subSelect();
    final SQLSubSelect unqualifiedSingle = SQL.selectAll().from(oneColumnTable).subSelect();
    assertEquals("SELECT (SELECT \"one\".* FROM \"one_column\" \"one\") FROM \"records\"",
        SQL.select(SQL.scalar(qualifiedSingle)).from(schema.table).build().compile(ansiAdapter).getSQL());
    assertEquals("SELECT (SELECT * FROM \"one_column\") FROM \"records\"",
        SQL.select(SQL.scalar(unqualifiedSingle)).from(schema.table).build().compile(ansiAdapter).getSQL());

    // Both the qualified and the unqualified wildcard over three_column count 3, and each is
    // rejected by both scalar and IN.
    final SQLSubSelect qualifiedMultiple = SQL.select(SQL.all(threeAlias)).from(threeAlias).subSelect();
    final SQLSubSelect unqualifiedMultiple = SQL.selectAll().from(threeColumnTable).subSelect();
    assertIllegalArgument(
        () -> SQL.select(SQL.scalar(qualifiedMultiple)).from(schema.table).build().compile(ansiAdapter),
        "scalar subquery: expected exactly one projected column but found 3");
    assertIllegalArgument(
        () -> SQL.selectAll().from(schema.table).where(SQL.in(schema.id, qualifiedMultiple)).build()
            .compile(ansiAdapter),
        "IN subquery: expected exactly one projected column but found 3");
    assertIllegalArgument(
        () -> SQL.select(SQL.scalar(unqualifiedMultiple)).from(schema.table).build().compile(ansiAdapter),
        "scalar subquery: expected exactly one projected column but found 3");
    assertIllegalArgument(
        () -> SQL.selectAll().from(schema.table).where(schema.id).in(unqualifiedMultiple).build()
            .compile(ansiAdapter),
        "IN subquery: expected exactly one projected column but found 3");

    // Mixed explicit and wildcard projections both count toward the projection width.
    final SQLSubSelect mixed = SQL.select(oneColumn,
        SQL.all(oneColumnTable.as("mixed"))).from(oneColumnTable).subSelect();
    // The explicit column counts 1 and the mixed.* wildcard over one_column counts 1, giving 2.
    assertIllegalArgument(
        () -> SQL.select(SQL.scalar(mixed)).from(schema.table).build().compile(ansiAdapter),
        "scalar subquery: expected exactly one projected column but found 2");

    // Explicit arithmetic and fragments each count as a single projected column.
    final SQLSubSelect expression = SQL.select(SQL.add(oneColumn, SQL.ONE)).from(oneColumnTable).subSelect();
    final SQLSubSelect fragment = SQL.select(
        SQL.fragment().sql("COALESCE(value, 0)").build().expression()).from(oneColumnTable).subSelect();
    assertEquals("SELECT (SELECT \"value\" + 1 FROM \"one_column\") FROM \"records\"",
        SQL.select(SQL.scalar(expression)).from(schema.table).build().compile(ansiAdapter).getSQL());
    assertEquals("SELECT (SELECT COALESCE(value, 0) FROM \"one_column\") FROM \"records\"",
        SQL.select(SQL.scalar(fragment)).from(schema.table).build().compile(ansiAdapter).getSQL());

    // A joined source contributes the combined output width of its wildcards.
    final SQLSubSelect joined = SQL.selectAll().from(oneAlias).join(threeAlias)
        .on(oneAlias.column(oneColumn)).eq(threeAlias.column(first)).subSelect();
    // oneAlias contributes 1 and the joined threeAlias contributes 3, so 4 is reported.
    assertIllegalArgument(
        () -> SQL.select(SQL.scalar(joined)).from(schema.table).build().compile(ansiAdapter),
        "scalar subquery: expected exactly one projected column but found 4");
    // Two FROM items over the one-field table plus the joined three-field table give 1 + 1 + 3 =
    // 5.
    final SQLSubSelect multipleSources = SQL.selectAll().from(oneAlias, oneColumnTable.as("one_again"))
        .join(threeAlias).on(oneAlias.column(oneColumn)).eq(threeAlias.column(first)).subSelect();
    assertIllegalArgument(
        () -> SQL.select(SQL.scalar(multipleSources)).from(schema.table).build().compile(ansiAdapter),
        "scalar subquery: expected exactly one projected column but found 5");
    // as("three_again") is called twice, creating two references with the same alias; the width
    // counts the table once per FROM item, giving 3 + 3 = 6.
    final SQLSubSelect repeatedTable = SQL.selectAll().from(threeAlias)
        .join(threeColumnTable.as("three_again"))
        .on(threeAlias.column(first)).eq(threeColumnTable.as("three_again").column(first)).subSelect();
    assertIllegalArgument(
        () -> SQL.selectAll().from(schema.table).where(SQL.in(schema.id, repeatedTable)).build()
            .compile(ansiAdapter),
        "IN subquery: expected exactly one projected column but found 6");
  }

  /**
   * Checking the width must neither drop nor repeat parameters. The scalar case keeps the inner
   * parameter before the outer one, and a sub-select that projects a parameter under IN still
   * yields exactly one occurrence.
   */
  public void testSubqueryWidthValidationPreservesParameterOccurrences()
  {
    final Schema schema = schema("subquery_parameters", "records", false);
    final SQLParameter scalarParameter = SQL.param();
    final SQLParameter outerParameter = SQL.param();
    final SQLSubSelect scalarSubquery = SQL.select(schema.id).from(schema.table)
        .where(schema.name).eq(scalarParameter).subSelect();
    final SQLStatement scalar = SQL.select(SQL.scalar(scalarSubquery)).from(schema.table)
        .where(schema.id).eq(outerParameter).build().compile(ansiAdapter);
    assertEquals("SELECT (SELECT \"id\" FROM \"records\" WHERE \"name\" = ?) FROM \"records\" "
        + "WHERE \"id\" = ?", scalar.getSQL());
    assertEquals(2, scalar.getParameterCount());
    assertSame(scalarParameter, occurrences(scalar).get(0));
    assertSame(outerParameter, occurrences(scalar).get(1));

    final SQLParameter inParameter = SQL.param();
    final SQLSubSelect inSubquery = SQL.select(inParameter).from(schema.table).subSelect();
    final SQLStatement in = SQL.selectAll().from(schema.table).where(schema.id).in(inSubquery).build()
        .compile(ansiAdapter);
    assertEquals("SELECT * FROM \"records\" WHERE \"id\" IN (SELECT ? FROM \"records\")", in.getSQL());
    assertEquals(1, in.getParameterCount());
    assertSame(inParameter, occurrences(in).get(0));
  }

  /**
   * Covers literal rendering: an embedded single quote is doubled, the boolean renders as TRUE,
   * the BigDecimal keeps its scale as 12.50, and the date renders with the DATE keyword. The
   * shared parameter is used on both sides of an OR and yields two occurrences of the same object.
   */
  public void testLiteralsNullAndRepeatedLogicalParameterOccurrences()
  {
    final Schema schema = schema("values", "literal_values", false);
    final SQLParameter shared = SQL.param(12, value -> value);
    final SQLTemplate template = SQL.select(SQL.literal("O'Brien"), SQL.NULL, SQL.literal(true),
        SQL.literal(new BigDecimal("12.50")), SQL.literal(Date.valueOf("2026-10-12"))).from(schema.table)
        .where(SQL.eq(schema.id, shared).or(SQL.eq(schema.id, shared))).build();
    final SQLStatement statement = template.compile(ansiAdapter);

    assertEquals("SELECT 'O''Brien', NULL, TRUE, 12.50, DATE '2026-10-12' "
        + "FROM \"literal_values\" WHERE (\"id\" = ? OR \"id\" = ?)", statement.getSQL());
    assertEquals(2, statement.getParameterCount());
    assertSame(shared, occurrences(statement).get(0));
    assertSame(shared, occurrences(statement).get(1));

    // Comparing with SQL.NULL renders a plain = NULL; the compiler does not rewrite it to IS NULL.
    assertEquals("SELECT * FROM \"literal_values\" WHERE \"name\" = NULL", SQL.selectAll().from(schema.table)
        .where(SQL.eq(schema.name, SQL.NULL)).build().compile(ansiAdapter).getSQL());
  }

  /**
   * The schema and table names hold a double quote, and the alias holds a backtick. ANSI quoting
   * doubles the embedded double quote and leaves the backtick alone; MySQL does the reverse.
   * Compiling the same template again for H2 yields the same text, so compiling leaves the
   * template unchanged.
   */
  public void testAdapterSpecificQuotingAndImmutableRepeatedCompilation()
  {
    final Schema schema = schema("my\"schema", "odd\"table", true);
    // as("a`b") is called twice, giving two reference objects with the same alias; both render the
    // same quoted alias.
    final SQLTemplate template = SQL.select(schema.table.as("a`b").column(schema.id))
        .from(schema.table.as("a`b")).build();

    final SQLStatement ansi = template.compile(ansiAdapter);
    final SQLStatement mysql = template.compile(new MYSQLAdapter());

    assertEquals("SELECT \"a`b\".\"id\" FROM \"my\"\"schema\".\"odd\"\"table\" \"a`b\"",
        ansi.getSQL());
    assertEquals("SELECT `a``b`.`id` FROM `my\"schema`.`odd\"table` `a``b`", mysql.getSQL());
    assertEquals(ansi.getSQL(), template.compile(ansiAdapter).getSQL());
  }

  /**
   * A compiled statement and a built template must not change when the builder they came from
   * changes later. The parameter occurrence list returned by a compiled statement must reject
   * modification.
   */
  public void testCompiledStatementAndParameterMetadataAreImmutableSnapshots()
  {
    final Schema schema = schema("snapshot", "rows", false);
    final SQLParameter parameter = SQL.param();
    final SQLSelectFromStep builder = SQL.select(schema.id).from(schema.table);
    final SQLTemplate template = builder.build();
    final SQLStatement compiled = template.compile(ansiAdapter);

    // A later fluent mutation and later compilation must not alter the existing statement.
    builder.from(schema.table);
    assertEquals("SELECT \"id\" FROM \"rows\"", compiled.getSQL());
    assertEquals("SELECT \"id\" FROM \"rows\"", template.compile(ansiAdapter).getSQL());
    assertEquals("SELECT \"id\" FROM \"rows\", \"rows\"", builder.build().compile(ansiAdapter).getSQL());

    // The parameter occurrence view is additionally immutable.
    final SQLTemplate withParameter = SQL.select(parameter).from(schema.table).build();
    final SQLStatement firstCompilation = withParameter.compile(ansiAdapter);
    final SQLStatement secondCompilation = withParameter.compile(ansiAdapter);
    assertEquals("SELECT ? FROM \"rows\"", firstCompilation.getSQL());
    // toString returns the same text as getSQL.
    assertEquals(firstCompilation.getSQL(), firstCompilation.toString());
    assertEquals(1, firstCompilation.getParameterCount());
    assertEquals(1, secondCompilation.getParameterCount());
    assertSame(parameter, occurrences(firstCompilation).get(0));
    assertSame(parameter, occurrences(secondCompilation).get(0));
    assertEquals(1, occurrences(firstCompilation).size());
    try
    {
      // A fresh compilation is used so that a successful clear() could not affect the lists
      // checked above.
      occurrences(withParameter.compile(ansiAdapter)).clear();
      fail("Parameter occurrence metadata must be immutable");
    }
    catch (UnsupportedOperationException expected)
    {
      // Expected immutable snapshot.
    }
  }

  /**
   * An Object literal is rejected at compile with an unsupported literal type message. The three
   * Template cases are built from the internal Template and Operation classes, and only compile
   * runs inside each lambda, so compile itself must reject a column/value count mismatch (1 versus
   * 2), a repeated column, and a PROJECTION operation inside an INSERT.
   */
  public void testInvalidLiteralsAndInsertTemplatesAreRejected()
  {
    final Schema schema = schema("invalid", "target", false);
    final SQLTemplate unsupported = SQL.select(SQL.literal(new Object())).from(schema.table).build();
    assertIllegalArgument(() -> unsupported.compile(ansiAdapter), "unsupported literal type");

    // MySQL reads a backslash in a string literal as an escape; H2 keeps it as text.
    final SQLTemplate backslash = SQL.select(SQL.literal("C:\\temp\\")).from(schema.table).build();
    assertIllegalArgument(() -> backslash.compile(new MYSQLAdapter()), "backslash");
    // The same string compiled for H2 is kept as written, backslashes included.
    assertEquals("SELECT 'C:\\temp\\' FROM \"target\"", backslash.compile(ansiAdapter).getSQL());

    final Template mismatch = new Template(Template.Kind.INSERT, schema.table,
        new Template.Operation(Template.Operation.Kind.COLUMNS, schema.id),
        new Template.Operation(Template.Operation.Kind.VALUES, SQL.param(), SQL.param()));
    assertIllegalArgument(() -> mismatch.compile(ansiAdapter), "does not match column count");

    // The value count matches the column count here, so the rejection can only come from the
    // repeated id.
    final Template duplicate = new Template(Template.Kind.INSERT, schema.table,
        new Template.Operation(Template.Operation.Kind.COLUMNS, schema.id, schema.id),
        new Template.Operation(Template.Operation.Kind.VALUES, SQL.param(), SQL.param()));
    assertIllegalArgument(() -> duplicate.compile(ansiAdapter), "duplicate column");

    final Template invalidOperation = new Template(Template.Kind.INSERT, schema.table,
        new Template.Operation(Template.Operation.Kind.PROJECTION, SQL.all()));
    assertIllegalArgument(() -> invalidOperation.compile(ansiAdapter), "operation is not valid");
  }

  /**
   * DBUtil.DISABLE_QUOTED_NAMES decides whether identifiers are quoted at all, so the expected
   * text is chosen from that flag. With quoting on, MySQL doubles the embedded backtick; the
   * delegating adapter must give the same result as the adapter it wraps.
   */
  public void testQuotingDisabledBehaviorAndDelegation()
  {
    final IDBAdapter mysql = new MYSQLAdapter();
    final String expected = DBUtil.DISABLE_QUOTED_NAMES ? "name`part" : "`name``part`";
    assertEquals(expected, mysql.quoteIdentifier("name`part"));
    assertEquals(expected, new DelegatingDBAdapter(mysql).quoteIdentifier("name`part"));
  }

  /**
   * quoteTableName joins the quoted schema and table names with a dot. MySQL doubles only the
   * backtick in the table name, and H2 doubles only the double quote in the schema name; the other
   * character passes through unchanged.
   */
  public void testAdapterAwareQualifiedTableName()
  {
    final Schema schema = schema("schema\"part", "items`part", true);
    final IDBAdapter mysql = new MYSQLAdapter();
    final String mysqlExpected = DBUtil.DISABLE_QUOTED_NAMES ? "schema\"part.items`part"
        : "`schema\"part`.`items``part`";
    final String ansiExpected = DBUtil.DISABLE_QUOTED_NAMES ? "schema\"part.items`part"
        : "\"schema\"\"part\".\"items`part\"";

    assertEquals(mysqlExpected, mysql.quoteTableName(schema.table));
    assertEquals(mysqlExpected, new DelegatingDBAdapter(mysql).quoteTableName(schema.table));
    assertEquals(ansiExpected, ansiAdapter.quoteTableName(schema.table));
  }

  /**
   * A raw question mark is rejected in fragment text, even inside single quotes, because a
   * placeholder may only come from param(). The check runs when sql() is called, in the Fragment
   * constructor, and again at compile on the parts a fragment reports.
   */
  public void testRawFragmentQuestionMarksAreRejected()
  {
    final Schema schema = schema("raw_fragment", "items", false);

    assertIllegalArgument(() -> SQL.fragment().sql("?"), "represent parameter placeholders");
    assertIllegalArgument(() -> SQL.fragment().sql("'?'"), "represent parameter placeholders");

    // Defend the immutable parts construction path against another implementation
    // of the public SQLFragment interface, not only the builder above.
    final SQLFragment hiddenRawQuestion = new Fragment(Arrays.<Object>asList("safe"))
    {
      @Override
      public List<Object> getParts()
      {
        return Arrays.<Object>asList("?");
      }
    };

    final SQLTemplate nestedFragmentTemplate = SQL.select(SQL.ONE).from(schema.table)
        .where(SQL.fragment().fragment(hiddenRawQuestion).build().condition()).build();
    assertIllegalArgument(
        () -> nestedFragmentTemplate.compile(ansiAdapter),
        "raw SQL text must not contain '?'");

    // Constructing a Fragment directly with a raw question mark fails straight away, as the
    // builder does.
    assertIllegalArgument(() -> new Fragment(Arrays.<Object>asList("?")),
        "represent parameter placeholders");

    // A parameter placeholder added by the fragment API remains valid and is the
    // only placeholder present in the rendered SQL.
    final SQLParameter parameter = SQL.param();
    final SQLFragment fragment = SQL.fragment().sql("COALESCE(").param(parameter).sql(", 0)").build();
    // A question mark inside a string literal is allowed, because the compiler renders literals
    // itself; only the fragment's param() adds a placeholder, so the count stays 1.
    final SQLTemplate template = SQL.select(SQL.literal("?"), fragment.expression()).from(schema.table)
        .build();
    final SQLStatement statement = template.compile(ansiAdapter);

    assertEquals("SELECT '?', COALESCE(?, 0) FROM \"items\"", statement.getSQL());
    assertEquals(1, statement.getParameterCount());
    assertSame(parameter, occurrences(statement).get(0));
  }

  /**
   * Parameter order follows clause order in the rendered text: a JOIN's ON comes before WHERE,
   * insert values follow the column list, update SET assignments come before WHERE, and HAVING
   * takes its own single parameter.
   */
  public void testParameterOccurrenceOrderingAcrossClauses()
  {
    final Schema schema = schema("parameter_order", "items", false);
    final IDBTable joinedTable = schema.schema.addTable("joined");
    final SQLParameter joinParameter = SQL.param();
    final SQLParameter whereParameter = SQL.param();
    final SQLStatement joined = SQL.selectAll().from(schema.table).join(joinedTable).on(schema.id)
        .eq(joinParameter).where(schema.id).eq(whereParameter).build().compile(ansiAdapter);
    assertEquals("SELECT * FROM \"items\" INNER JOIN \"joined\" ON \"id\" = ? WHERE \"id\" = ?",
        joined.getSQL());
    assertEquals(Arrays.asList(joinParameter, whereParameter), occurrences(joined));

    final SQLParameter insertFirst = SQL.param();
    final SQLParameter insertSecond = SQL.param();
    final SQLStatement insert = SQL.insertInto(schema.table).columns(schema.id, schema.name)
        .values(insertFirst, insertSecond).build().compile(ansiAdapter);
    assertEquals("INSERT INTO \"items\" (\"id\", \"name\") VALUES (?, ?)", insert.getSQL());
    assertEquals(Arrays.asList(insertFirst, insertSecond), occurrences(insert));

    final SQLParameter assignmentFirst = SQL.param();
    final SQLParameter assignmentSecond = SQL.param();
    final SQLParameter updateWhere = SQL.param();
    final SQLStatement update = SQL.update(schema.table).set(schema.id).to(assignmentFirst)
        .set(schema.name).to(assignmentSecond).where(schema.id).eq(updateWhere).build().compile(ansiAdapter);
    assertEquals("UPDATE \"items\" SET \"id\" = ?, \"name\" = ? WHERE \"id\" = ?", update.getSQL());
    assertEquals(Arrays.asList(assignmentFirst, assignmentSecond, updateWhere), occurrences(update));

    final SQLParameter havingParameter = SQL.param();
    final SQLStatement having = SQL.select(schema.name).from(schema.table).groupBy(schema.name)
        .having(SQL.count()).gt(havingParameter).build().compile(ansiAdapter);
    assertEquals("SELECT \"name\" FROM \"items\" GROUP BY \"name\" HAVING COUNT(*) > ?", having.getSQL());
    assertEquals(Arrays.asList(havingParameter), occurrences(having));
  }

  /**
   * Returns one SQLParameter per placeholder in rendered order, and the same object appears more
   * than once when a parameter is reused. The instanceof assertion turns any other SQLStatement
   * implementation into a test failure instead of a ClassCastException.
   */
  private static List<SQLParameter> occurrences(SQLStatement statement)
  {
    assertTrue(statement instanceof CompiledStatement);
    return ((CompiledStatement)statement).getParameterOccurrences();
  }

  /**
   * Reads the private occurrences field of CompiledStatement by reflection to reach the
   * per-occurrence metadata, such as the inferred type, that the public list does not expose. The
   * cast is unchecked because the field's element type cannot be checked at run time. A reflective
   * failure is rethrown as an AssertionError, so the helper needs no throws clause.
   */
  @SuppressWarnings("unchecked")
  private static List<ParameterOccurrence> parameterMetadata(SQLStatement statement)
  {
    try
    {
      final Field field = CompiledStatement.class.getDeclaredField("occurrences");
      field.setAccessible(true);
      return (List<ParameterOccurrence>)field.get(statement);
    }
    catch (ReflectiveOperationException ex)
    {
      throw new AssertionError(ex);
    }
  }

  /**
   * Runs the action and requires an IllegalArgumentException whose message contains the expected
   * text. If the action returns normally, fail() throws a JUnit failure, which is not caught here
   * and so ends the test. The actual message is passed as the assertion message, so a mismatch
   * shows what was thrown.
   */
  private static void assertIllegalArgument(Runnable runnable, String expectedMessage)
  {
    try
    {
      runnable.run();
      fail("Compilation should reject the invalid definition");
    }
    catch (IllegalArgumentException ex)
    {
      assertTrue(ex.getMessage(), ex.getMessage().contains(expectedMessage));
    }
  }

  /**
   * Requires the action to throw NullPointerException; any other exception propagates, and a
   * normal return fails the test.
   */
  private static void assertNullPointer(Runnable runnable)
  {
    try
    {
      runnable.run();
      fail("Expected NullPointerException");
    }
    catch (NullPointerException expected)
    {
      // Expected.
    }
  }

  /**
   * Same pattern as assertIllegalArgument but for IllegalStateException; the fail message names
   * the text that was expected.
   */
  private static void assertIllegalState(Runnable runnable, String expectedMessage)
  {
    try
    {
      runnable.run();
      fail("Expected IllegalStateException containing: " + expectedMessage);
    }
    catch (IllegalStateException ex)
    {
      assertTrue(ex.getMessage().contains(expectedMessage));
    }
  }

  /**
   * Builds a schema holding one table with an INTEGER id and a VARCHAR name, which the expected
   * SQL strings throughout the tests assume. The qualified flag is passed as the third
   * createSchema argument and decides whether table names render with the schema prefix.
   */
  private static Schema schema(String name, String tableName, boolean qualified)
  {
    final IDBSchema schema = DBUtil.createSchema(name, false, qualified);
    final IDBTable table = schema.addTable(tableName);
    final IDBField id = table.addField("id", DBType.INTEGER);
    final IDBField nameField = table.addField("name", DBType.VARCHAR);
    return new Schema(schema, table, id, nameField);
  }

  /**
   * Bundles the schema, table and two fields for one test. Its fields are private, yet the
   * enclosing test class reads them directly, which Java allows between a nested class and its
   * outer class.
   */
  private static class Schema
  {
    /**
     * Kept so that tests can add more tables to the same schema, such as join and sub-select
     * targets.
     */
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

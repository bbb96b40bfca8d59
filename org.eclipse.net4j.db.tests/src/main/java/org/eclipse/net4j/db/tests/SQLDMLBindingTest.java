/*
 * Exercises compiled SQL DML statements, checking how they are prepared on an IDBConnection and
 * how values are bound by position into a JDBC PreparedStatement. Most tests build a query over
 * the small table description from schema(), compile it with an H2Adapter (sometimes subclassed to
 * observe or change its binding hooks), and bind into a Recorder proxy. The Recorder logs each
 * setter call as text such as "setInt(1,7)", and the assertions compare that log. Preparation
 * tests use a second dynamic proxy that captures the prepareStatement arguments, and one test runs
 * a real round trip against an in-memory H2 database. The helpers proxy and defaultValue let every
 * proxy answer unrelated calls with a value that fits the return type.
 */
package org.eclipse.net4j.db.tests;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import junit.framework.TestCase;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.DBUtil;
import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.IDBConnection;
import org.eclipse.net4j.db.IDBDatabase;
import org.eclipse.net4j.db.IDBPreparedStatement;
import org.eclipse.net4j.db.IDBPreparedStatement.ReuseProbability;
import org.eclipse.net4j.db.ddl.IDBField;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.db.dml.SQL;
import org.eclipse.net4j.db.dml.SQLCondition;
import org.eclipse.net4j.db.dml.SQLDefaultSetter;
import org.eclipse.net4j.db.dml.SQLExpression;
import org.eclipse.net4j.db.dml.SQLParameter;
import org.eclipse.net4j.db.dml.SQLParameterBinder;
import org.eclipse.net4j.db.dml.SQLStatement;
import org.eclipse.net4j.db.h2.H2Adapter;
import org.eclipse.net4j.spi.db.DelegatingDBAdapter;
import org.h2.jdbcx.JdbcDataSource;

/**
 * Tests positional JDBC binding of compiled SQL DML statements.
 */
public class SQLDMLBindingTest extends TestCase
{
  /**
   * Verifies that prepare hands the compiled SQL text and the reuse probability to the
   * connection's two-argument prepareStatement, and returns exactly the object the connection
   * produced.
   */
  public void testPreparationDelegatesUnchangedSQLAndReusePolicy() throws SQLException
  {
    Schema schema = schema();
    // This is the exact text that compiling SELECT ONE FROM item with an H2Adapter must produce,
    // identifier quotes included, because the assertion below compares the strings for equality.
    String sql = "SELECT 1 FROM \"item\"";
    // An array is used because the handler lambda cannot assign captured locals. Slot 0 receives
    // the SQL and slot 1 receives the reuse probability.
    Object[] capturedAfterCall = new Object[2];

    // This proxy answers every call with null. It only serves as an identity for the assertSame
    // check.
    IDBPreparedStatement expected = proxy(IDBPreparedStatement.class,
        (proxy, method, args) -> null);
    // Only prepareStatement is intercepted. Every other method gets a default for its return type,
    // because a proxy that returns null for a primitive return type throws when the result is
    // unboxed.
    IDBConnection connection = proxy(IDBConnection.class, (proxy, method, args) -> {
      if ("prepareStatement".equals(method.getName()))
      {
        // The handler assumes that the invoked overload takes the SQL first and the reuse
        // probability second.
        capturedAfterCall[0] = args[0];
        capturedAfterCall[1] = args[1];
        return expected;
      }

      return defaultValue(method.getReturnType());
    });

    SQLStatement statement = SQL.select(SQL.ONE).from(schema.table).build().compile(new H2Adapter());
    IDBPreparedStatement prepared = statement.prepare(connection, ReuseProbability.HIGH);

    assertSame(expected, prepared);
    assertEquals(sql, capturedAfterCall[0]);
    assertSame(ReuseProbability.HIGH, capturedAfterCall[1]);
  }

  /**
   * Verifies that the four-argument prepare overload passes the result set type and concurrency
   * through, along with the SQL and the reuse probability, in that order.
   */
  public void testPreparationPreservesScrollableResultSetOptions() throws SQLException
  {
    Schema schema = schema();
    Object[] captured = new Object[4];

    IDBPreparedStatement expected = proxy(IDBPreparedStatement.class,
        (proxy, method, args) -> null);
    IDBConnection connection = proxy(IDBConnection.class, (proxy, method, args) -> {
      // The arity check selects only the overload with SQL, type, concurrency and reuse
      // probability. If prepare called any other overload, the handler would return null and
      // assertSame would fail.
      if ("prepareStatement".equals(method.getName()) && args.length == 4)
      {
        System.arraycopy(args, 0, captured, 0, args.length);
        return expected;
      }

      return defaultValue(method.getReturnType());
    });

    SQLStatement statement = SQL.selectAll().from(schema.table).build().compile(new H2Adapter());
    IDBPreparedStatement prepared = statement.prepare(connection, ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY, ReuseProbability.MEDIUM);

    assertSame(expected, prepared);
    // The expected text is taken from getSQL() instead of a literal, so the test does not depend
    // on how SELECT * is rendered.
    assertEquals(statement.getSQL(), captured[0]);
    assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, captured[1]);
    assertEquals(ResultSet.CONCUR_READ_ONLY, captured[2]);
    assertSame(ReuseProbability.MEDIUM, captured[3]);
  }

  /**
   * Checks that binding fills positions 1..n in order, that binding by parameter identity covers
   * every occurrence, and that bindAll demands an exact value count.
   */
  public void testPositionalAndIdentityBindingAndPartialAndStrictCounts() throws Exception
  {
    Schema schema = schema();
    SQLParameter repeated = SQL.param();
    // The same SQLParameter object appears twice, so it occupies positions 1 (compared to the
    // INTEGER id) and 2 (compared to the VARCHAR name).
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.id).eq(repeated).or(schema.name).eq(repeated).build()
        .compile(new H2Adapter());

    Recorder recorder = new Recorder();
    PreparedStatement jdbc = recorder.statement();

    // bind returns the number of values it bound. The Integer 7 matches the INTEGER field and goes
    // through setInt, and "seven" matches the VARCHAR field and goes through setString.
    assertEquals(2, statement.bind(jdbc, 7, "seven"));
    assertEquals("setInt(1,7)", recorder.calls.get(0));
    assertEquals("setString(2,seven)", recorder.calls.get(1));

    recorder.calls.clear();
    // Binding by identity puts 42 at both occurrences. At position 1 the INTEGER field gives
    // setInt, while at position 2 an Integer does not fit VARCHAR and falls back to setObject.
    statement.bindParameter(jdbc, repeated, 42);
    assertEquals("setInt(1,42)", recorder.calls.get(0));
    assertEquals("setObject(2,42)", recorder.calls.get(1));

    recorder.calls.clear();
    // A per-call setter replaces adapter binding at every occurrence of the parameter, and it
    // receives the null value unchanged instead of a setNull call.
    statement.bindParameter(jdbc, repeated, null, (stmt, i, v) -> recorder.calls.add("custom(" + i + "," + v + ")"));
    assertEquals("custom(1,null)", recorder.calls.get(0));
    assertEquals("custom(2,null)", recorder.calls.get(1));

    recorder.calls.clear();
    try
    {
      // One value for two positions is rejected before any setter runs. The message names the
      // expected count of 2.
      statement.bindAll(jdbc, 1);
      fail("Expected a complete value-count failure");
    }
    catch (IllegalArgumentException expected)
    {
      assertTrue(expected.getMessage().contains("Expected 2"));
      assertTrue(recorder.calls.isEmpty());
    }
  }

  /**
   * Covers bindFrom start positions, the return counts, value ranges that overrun the statement,
   * null varargs, and an array passed as a single value.
   */
  public void testBindFromRangesReturnCountsAndNullVarargs() throws Exception
  {
    Schema schema = schema();
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.id).eq(SQL.param()).and(schema.name).eq(SQL.param())
        .build().compile(new H2Adapter());

    Recorder recorder = new Recorder();
    PreparedStatement jdbc = recorder.statement();

    // An empty value array binds nothing and returns 0. For bindFrom this holds even at start 3,
    // which is one past the last of the two positions.
    assertEquals(0, statement.bind(jdbc, new Object[0]));
    assertEquals(0, statement.bindFrom(jdbc, 3, new Object[0]));
    // A single null at position 2 becomes setNull with the adapter's null type for VARCHAR, since
    // position 2 is compared to the name field.
    assertEquals(1, statement.bindFrom(jdbc, 2, new Object[] { null }));
    assertEquals("setNull(2," + new H2Adapter().getJDBCTypeForNull(DBType.VARCHAR) + ")", recorder.calls.get(0));

    recorder.calls.clear();
    try
    {
      // Two values starting at position 2 would need a position 3, which does not exist. The range
      // is checked before anything is bound, so the log stays empty.
      statement.bindFrom(jdbc, 2, "second", "overflow");
      fail("Expected sequence range validation");
    }
    catch (IllegalArgumentException expected)
    {
      assertTrue(recorder.calls.isEmpty());
    }

    try
    {
      // Positions are 1-based, so a start of 0 is rejected.
      statement.bindFrom(jdbc, 0);
      fail("Expected invalid start position");
    }
    catch (IllegalArgumentException expected)
    {
    }

    try
    {
      // The cast makes null the varargs array itself rather than a single null element, and that
      // is rejected with a NullPointerException.
      statement.bind(jdbc, (Object[])null);
      fail("Expected null varargs validation");
    }
    catch (NullPointerException expected)
    {
    }

    // A byte[] is not an Object[], so it reaches the varargs as one value. Compared to the VARCHAR
    // name it is not a String and is bound with setObject, logged with the array's identity-based
    // toString.
    byte[] bytes = new byte[] { 1, 2 };
    SQLStatement arrayStatement = SQL.selectAll().from(schema.table).where(schema.name).eq(SQL.param()).build()
        .compile(new H2Adapter());
    assertEquals(1, arrayStatement.bind(jdbc, bytes));
    assertEquals("setObject(1," + bytes + ")", recorder.calls.get(0));
  }

  /**
   * Checks that a parameter's own setter handles every value including null, and that per-call
   * setters or converters replace it.
   */
  public void testConfiguredSetterAndOverridesReplaceConfiguredStrategy() throws Exception
  {
    Schema schema = schema();
    List<String> custom = new ArrayList<>();
    // The configured setter writes to the local list and never touches the statement, so the
    // recorder log shows whether any default JDBC binding happened.
    SQLParameter configured = SQL.param((stmt, index, value) -> custom.add("configured(" + value + ")"));
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.name).eq(configured).or(schema.name).eq(configured)
        .build().compile(new H2Adapter());

    Recorder recorder = new Recorder();
    // The two occurrences take consecutive values, x then y, each passed through the configured
    // setter.
    statement.bind(recorder.statement(), "x", "y");
    assertEquals(List.of("configured(x)", "configured(y)"), custom);

    custom.clear();
    // Casting the first null keeps the arguments as two null values. Null values still go to the
    // configured setter and are not turned into setNull.
    statement.bind(recorder.statement(), (Object)null, null);
    assertEquals(List.of("configured(null)", "configured(null)"), custom);
    assertTrue(recorder.calls.isEmpty());

    custom.clear();
    // The override setter replaces the configured one at both occurrences, positions 1 and 2.
    statement.bindParameter(recorder.statement(), configured, null,
        (stmt, index, value) -> custom.add("override(" + index + "," + value + ")"));
    assertEquals(List.of("override(1,null)", "override(2,null)"), custom);
    assertTrue(recorder.calls.isEmpty());

    custom.clear();
    // With a converter overload, "abc" becomes "ABC" and is then bound through the adapter as
    // setString. The configured setter does not run, as the empty custom list shows.
    statement.bindParameter(recorder.statement(), 1, "abc", (String v) -> v.toUpperCase());
    assertEquals("setString(1,ABC)", recorder.calls.get(0));
    assertTrue(custom.isEmpty());
  }

  /**
   * Checks that a configured boolean setter and a typed per-call setter both reach setBoolean, and
   * shows where the cursor ends up.
   */
  public void testBooleanBindingUsesSetBooleanAtConfiguredAndCursorPositions() throws Exception
  {
    Schema schema = schema();
    // The setter casts to Boolean, so any other value type bound to this parameter fails with a
    // ClassCastException.
    SQLParameter booleanParameter = SQL.param((stmt, index, value) -> stmt.setBoolean(index, (Boolean)value));
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.id).eq(booleanParameter).or(schema.id).eq(booleanParameter).or(schema.id)
        .eq(SQL.param()).build().compile(new H2Adapter());

    Recorder recorder = new Recorder();
    SQLParameterBinder binder = statement.binder(recorder.statement());
    // bind(true, false) fills positions 1 and 2 through the configured setter. bindParameter then
    // fills position 3 through the typed setter, which leaves the cursor at 4, one past the last
    // position.
    binder.bind(true, false).bindParameter(true, (PreparedStatement stmt, int index, Boolean value) -> stmt.setBoolean(index, value));

    assertEquals(List.of("setBoolean(1,true)", "setBoolean(2,false)", "setBoolean(3,true)"), recorder.calls);
    assertEquals(4, binder.getNextIndex());
  }

  /**
   * Verifies that, for each listed DBType, a matching Java wrapper is bound with the typed JDBC
   * setter the adapter picks for it.
   */
  public void testAdapterBindsKnownScalarTypesWithTypedSetters() throws Exception
  {
    // Each field valueN has type dbTypes[N] and gets its own parameter at position N+1 of the
    // INSERT.
    IDBTable table = DBUtil.createSchema("binding", false, false).addTable("scalar_types");
    DBType[] dbTypes = { DBType.BOOLEAN, DBType.BIT, DBType.TINYINT, DBType.SMALLINT, DBType.INTEGER, DBType.BIGINT,
        DBType.FLOAT, DBType.REAL, DBType.DOUBLE, DBType.NUMERIC, DBType.DECIMAL, DBType.CHAR, DBType.VARCHAR,
        DBType.LONGVARCHAR, DBType.BINARY, DBType.VARBINARY, DBType.LONGVARBINARY };
    IDBField[] fields = new IDBField[dbTypes.length];
    SQLExpression[] parameters = new SQLExpression[dbTypes.length];
    for (int i = 0; i < dbTypes.length; i++)
    {
      fields[i] = table.addField("value" + i, dbTypes[i]);
      parameters[i] = SQL.param();
    }

    // columns and values take a first element plus a varargs rest, hence the split with
    // copyOfRange.
    SQLStatement statement = SQL.insertInto(table).columns(fields[0], Arrays.copyOfRange(fields, 1, fields.length))
        .values(parameters[0], Arrays.copyOfRange(parameters, 1, parameters.length)).build().compile(new H2Adapter());

    byte[] bytes = { 1, 2 };
    // wrappers[i] must fit dbTypes[i]. FLOAT and REAL both receive Float values and expect
    // setFloat, and NUMERIC and DECIMAL receive BigDecimal.
    Object[] wrappers = { true, false, (byte)3, (short)4, 5, 6L, 7f, 8f, 9d, new BigDecimal("10.1"),
        new BigDecimal("11.1"), "c", "v", "long", bytes, bytes, bytes };

    Recorder recorder = new Recorder();
    statement.bind(recorder.statement(), wrappers);

    assertEquals("setBoolean(1,true)", recorder.calls.get(0));
    assertEquals("setBoolean(2,false)", recorder.calls.get(1));
    assertEquals("setByte(3,3)", recorder.calls.get(2));
    assertEquals("setShort(4,4)", recorder.calls.get(3));
    assertEquals("setInt(5,5)", recorder.calls.get(4));
    assertEquals("setLong(6,6)", recorder.calls.get(5));
    assertEquals("setFloat(7,7.0)", recorder.calls.get(6));
    assertEquals("setFloat(8,8.0)", recorder.calls.get(7));
    assertEquals("setDouble(9,9.0)", recorder.calls.get(8));
    assertEquals("setBigDecimal(10,10.1)", recorder.calls.get(9));
    assertEquals("setBigDecimal(11,11.1)", recorder.calls.get(10));
    assertEquals("setString(12,c)", recorder.calls.get(11));
    assertEquals("setString(13,v)", recorder.calls.get(12));
    assertEquals("setString(14,long)", recorder.calls.get(13));
    // Byte arrays print with an identity-based toString, so only the setter name and position are
    // checked.
    assertTrue(recorder.calls.get(14).startsWith("setBytes(15,"));
    assertTrue(recorder.calls.get(15).startsWith("setBytes(16,"));
    assertTrue(recorder.calls.get(16).startsWith("setBytes(17,"));
  }

  /**
   * Covers what the adapter does when a parameter has no field type or the value does not fit the
   * field type, with the Java-type policy off and on.
   */
  public void testAdapterBindingPoliciesForUnknownAndIncompatibleTypes() throws Exception
  {
    Schema schema = schema();

    Recorder fallback = new Recorder();
    // The plain H2Adapter does not use the Java type. A parameter compared to the constant ONE has
    // no field type, so 12 falls back to setObject.
    assertFalse(new H2Adapter().useJavaTypeForUnknownParameterType());
    SQL.selectAll().from(schema.table).where(SQL.eq(SQL.param(), SQL.ONE)).build().compile(new H2Adapter())
        .bind(fallback.statement(), 12);
    assertEquals("setObject(1,12)", fallback.calls.get(0));

    // This subclass turns on the Java-type policy, so an untyped Boolean goes to setBoolean and an
    // untyped Integer goes to setInt.
    H2Adapter javaTypeAdapter = new H2Adapter()
    {
      @Override
      public boolean useJavaTypeForUnknownParameterType()
      {
        return true;
      }
    };
    assertTrue(javaTypeAdapter.useJavaTypeForUnknownParameterType());
    Recorder javaType = new Recorder();
    SQL.selectAll().from(schema.table).where(SQL.eq(SQL.param(), SQL.ONE)).build().compile(javaTypeAdapter)
        .bind(javaType.statement(), true);
    assertEquals("setBoolean(1,true)", javaType.calls.get(0));

    Recorder scalar = new Recorder();
    SQL.selectAll().from(schema.table).where(SQL.eq(SQL.param(), SQL.ONE)).build().compile(javaTypeAdapter)
        .bind(scalar.statement(), 13);
    assertEquals("setInt(1,13)", scalar.calls.get(0));

    Recorder unsupported = new Recorder();
    // An arbitrary Object has no typed setter even under the Java-type policy and still falls back
    // to setObject.
    SQL.selectAll().from(schema.table).where(SQL.eq(SQL.param(), SQL.ONE)).build().compile(javaTypeAdapter)
        .bind(unsupported.statement(), new Object());
    assertTrue(unsupported.calls.get(0).startsWith("setObject(1,"));

    Recorder incompatible = new Recorder();
    // A Long compared to the INTEGER id does not fit the field type. It is bound with setObject
    // rather than narrowed to setInt.
    SQL.selectAll().from(schema.table).where(schema.id).eq(SQL.param()).build().compile(new H2Adapter())
        .bind(incompatible.statement(), 12L);
    assertEquals("setObject(1,12)", incompatible.calls.get(0));
  }

  /**
   * Checks that the public adapter hook receives the type inferred from the compared field for a
   * null, and that an explicit JDBC type skips the hook entirely.
   */
  public void testAdapterBindingHookReceivesInferredNullAndExplicitTypeBypassesIt() throws Exception
  {
    List<String> events = new ArrayList<>();
    H2Adapter adapter = new H2Adapter()
    {
      @Override
      public void bindParameter(PreparedStatement stmt, int parameterIndex, DBType type, Object value)
          throws SQLException
      {
        // The event records position, DBType and value before delegating, so the test sees exactly
        // what the statement passed to the adapter.
        events.add(parameterIndex + ":" + type + ":" + value);
        super.bindParameter(stmt, parameterIndex, type, value);
      }
    };
    Schema schema = schema();

    Recorder inferred = new Recorder();
    // A null compared to the INTEGER id reaches the hook with type INTEGER and ends as setNull
    // with the adapter's null type for INTEGER.
    SQL.selectAll().from(schema.table).where(schema.id).eq(SQL.param()).build().compile(adapter).bind(inferred.statement(), (Object)null);
    assertEquals(List.of("1:INTEGER:null"), events);
    assertEquals("setNull(1," + adapter.getJDBCTypeForNull(DBType.INTEGER) + ")", inferred.calls.get(0));

    Recorder explicit = new Recorder();
    // The explicit Types.VARCHAR overrides the INTEGER type of the compared id field. The event
    // list stays unchanged, which shows the hook was not called, and setNull uses the VARCHAR code
    // directly.
    SQL.selectAll().from(schema.table).where(SQL.eq(SQL.param(Types.VARCHAR), schema.id)).build().compile(adapter)
        .bind(explicit.statement(), (Object)null);
    assertEquals(List.of("1:INTEGER:null"), events);
    assertEquals("setNull(1," + Types.VARCHAR + ")", explicit.calls.get(0));
  }

  /**
   * Calls bindParameter on an adapter directly to check which protected hook each combination of
   * type and value is routed to.
   */
  public void testDBAdapterProtectedBindingExtensionPoints() throws Exception
  {
    List<String> calls = new ArrayList<>();
    H2Adapter adapter = new H2Adapter()
    {
      // With the Java-type policy on, a value with a null DBType is routed by its Java class, as
      // position 2 shows.
      @Override
      public boolean useJavaTypeForUnknownParameterType()
      {
        return true;
      }

      @Override
      protected void bindParameterBoolean(PreparedStatement stmt, int parameterIndex, boolean x) throws SQLException
      {
        calls.add("boolean:" + parameterIndex + ":" + x);
        super.bindParameterBoolean(stmt, parameterIndex, x);
      }

      @Override
      protected void bindParameterInt(PreparedStatement stmt, int parameterIndex, int x) throws SQLException
      {
        calls.add("int:" + parameterIndex + ":" + x);
        super.bindParameterInt(stmt, parameterIndex, x);
      }

      @Override
      protected void bindParameterObject(PreparedStatement stmt, int parameterIndex, Object x) throws SQLException
      {
        calls.add("object:" + parameterIndex + ":" + x);
        super.bindParameterObject(stmt, parameterIndex, x);
      }

      @Override
      protected void bindParameterNull(PreparedStatement stmt, int parameterIndex, DBType unknownParameterType)
          throws SQLException
      {
        calls.add("null:" + parameterIndex + ":" + unknownParameterType);
        super.bindParameterNull(stmt, parameterIndex, unknownParameterType);
      }
    };

    Recorder recorder = new Recorder();
    // Positions 1 and 2 reach the boolean hook, one by declared type and one by Java type.
    // Position 3 is an int under INTEGER, while position 4 is a Long under INTEGER and goes to the
    // object hook. Position 5 is a typed null, and positions 6 and 7 are untyped null and an
    // arbitrary object.
    adapter.bindParameter(recorder.statement(), 1, DBType.BOOLEAN, true);
    adapter.bindParameter(recorder.statement(), 2, null, false);
    adapter.bindParameter(recorder.statement(), 3, DBType.INTEGER, 3);
    adapter.bindParameter(recorder.statement(), 4, DBType.INTEGER, 4L);
    adapter.bindParameter(recorder.statement(), 5, DBType.INTEGER, null);
    // An untyped null goes to the object hook and becomes setObject(6,null) here, not setNull.
    // Statement-level binding instead rejects a null whose type it cannot resolve.
    adapter.bindParameter(recorder.statement(), 6, null, null);
    adapter.bindParameter(recorder.statement(), 7, null, new Object());

    assertEquals(List.of("boolean:1:true", "boolean:2:false", "int:3:3", "object:4:4", "null:5:INTEGER",
        "object:6:null"), calls.subList(0, 6));
    // The plain Object prints with an identity hash, so only the prefix is compared.
    assertTrue(calls.get(6).startsWith("object:7:"));
    assertEquals("setBoolean(1,true)", recorder.calls.get(0));
    assertEquals("setBoolean(2,false)", recorder.calls.get(1));
    assertEquals("setInt(3,3)", recorder.calls.get(2));
    assertEquals("setObject(4,4)", recorder.calls.get(3));
    assertTrue(recorder.calls.get(4).startsWith("setNull(5,"));
    assertEquals("setObject(6,null)", recorder.calls.get(5));
    assertTrue(recorder.calls.get(6).startsWith("setObject(7,"));
  }

  /**
   * Checks that DelegatingDBAdapter forwards both the Java-type policy and bindParameter to its
   * delegate, and that configured or per-call setters bypass the adapter entirely.
   */
  public void testDelegatingAdapterForwardsBindingPolicyAndOperation() throws Exception
  {
    List<String> events = new ArrayList<>();
    H2Adapter delegate = new H2Adapter()
    {
      @Override
      public void bindParameter(PreparedStatement stmt, int parameterIndex, DBType type, Object value)
          throws SQLException
      {
        events.add(parameterIndex + ":" + type + ":" + value);
        // The delegate ignores the value and always binds "delegated", so that text in the log
        // proves the call went through the delegate.
        stmt.setString(parameterIndex, "delegated");
      }

      @Override
      public boolean useJavaTypeForUnknownParameterType()
      {
        return true;
      }
    };
    DelegatingDBAdapter adapter = new DelegatingDBAdapter(delegate);
    assertTrue(adapter.useJavaTypeForUnknownParameterType());

    Schema schema = schema();
    Recorder unknown = new Recorder();
    SQL.selectAll().from(schema.table).where(SQL.eq(SQL.param(), SQL.ONE)).build().compile(adapter)
        .bind(unknown.statement(), "value");
    // The type is null because the parameter is compared to the constant ONE and has no field
    // type.
    assertEquals(List.of("1:null:value"), events);
    assertEquals("setString(1,delegated)", unknown.calls.get(0));

    events.clear();
    // The configured setter binds the string's length, so "abc" becomes setInt(1,3), and the
    // adapter hook records no event.
    SQLParameter configured = SQL.param((stmt, index, value) -> stmt.setInt(index, ((String)value).length()));
    SQLStatement statement = SQL.selectAll().from(schema.table).where(SQL.eq(configured, SQL.ONE)).build()
        .compile(adapter);
    Recorder configuredRecorder = new Recorder();
    statement.bind(configuredRecorder.statement(), "abc");
    assertTrue(events.isEmpty());
    assertEquals("setInt(1,3)", configuredRecorder.calls.get(0));

    SQLStatement override = SQL.selectAll().from(schema.table).where(SQL.eq(SQL.param(), SQL.ONE)).build().compile(adapter);
    Recorder overrideRecorder = new Recorder();
    // A per-call setter likewise bypasses the adapter, leaving the event list empty.
    override.bindParameter(overrideRecorder.statement(), 1, "x",
        (stmt, index, value) -> stmt.setBoolean(index, true));
    assertTrue(events.isEmpty());
    assertEquals("setBoolean(1,true)", overrideRecorder.calls.get(0));
  }

  /**
   * Walks an SQLParameterBinder cursor over two positions. It checks moves, chaining, failures
   * that leave the cursor in place, and independent binders.
   */
  public void testCursorStateAndFailures() throws Exception
  {
    Schema schema = schema();
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.id).eq(SQL.param()).and(schema.name).eq(SQL.param())
        .build().compile(new H2Adapter());
    Recorder recorder = new Recorder();
    PreparedStatement jdbc = recorder.statement();

    // binderFrom starts the cursor at the given position instead of 1.
    SQLParameterBinder binder = statement.binderFrom(jdbc, 2);
    assertEquals(2, binder.getNextIndex());
    assertSame(binder, binder.bind("second"));
    assertEquals(3, binder.getNextIndex());
    // from repositions the cursor and returns the same binder, so calls can be chained.
    assertSame(binder, binder.from(1));
    assertEquals(1, binder.getNextIndex());
    assertSame(binder, binder.from(2));
    assertEquals(2, binder.getNextIndex());

    assertSame(binder, binder.from(1));
    // The converter overload binds "FIRST" at position 1 and advances the cursor to 2.
    assertSame(binder, binder.bindParameter("first", String::toUpperCase));
    assertEquals(2, binder.getNextIndex());

    try
    {
      // Two values from position 2 overrun the two-position statement. The whole call is rejected
      // and the cursor does not move.
      binder.bind("valid", "overflow");
      fail("Expected range validation");
    }
    catch (IllegalArgumentException expected)
    {
      assertEquals(2, binder.getNextIndex());
    }

    try
    {
      // An exception from a converter propagates unchanged, and the cursor stays where it was.
      binder.bindParameter("failure", value -> {
        throw new IllegalStateException("converter failure");
      });
      fail("Expected converter failure");
    }
    catch (IllegalStateException expected)
    {
      assertEquals("converter failure", expected.getMessage());
      assertEquals(2, binder.getNextIndex());
    }

    // Each binder call creates a new cursor starting at 1, which does not affect existing binders.
    SQLParameterBinder independent = statement.binder(jdbc);
    assertEquals(1, independent.getNextIndex());
    assertEquals(2, binder.getNextIndex());

    // Position 3 is one past the end. from accepts it, and bind with no values is a no-op there.
    assertSame(binder, binder.from(3).bind());
    assertEquals(3, binder.getNextIndex());
    try
    {
      binder.bind("past end");
      fail("Expected end-position validation");
    }
    catch (IllegalArgumentException expected)
    {
      assertEquals(3, binder.getNextIndex());
    }

    try
    {
      // Valid cursor positions are 1 to count plus one, here 1 to 3, so 4 is rejected.
      binder.from(4);
      fail("Expected invalid cursor position");
    }
    catch (IllegalArgumentException expected)
    {
      assertEquals(3, binder.getNextIndex());
    }

    assertSame(binder, binder.from(1));
    assertEquals(1, binder.getNextIndex());
    assertSame(binder, binder.bind(17));
    assertEquals(2, binder.getNextIndex());

    // Every conversion by this parameter fails, which simulates a failure on a later value.
    SQLParameter failingSecond = SQL.param(value -> {
      throw new IllegalStateException("later conversion failed");
    });
    SQLStatement multi = SQL.selectAll().from(schema.table).where(schema.id).eq(SQL.param()).and(schema.name)
        .eq(failingSecond).build().compile(new H2Adapter());
    Recorder partialRecorder = new Recorder();
    SQLParameterBinder partialBinder = multi.binder(partialRecorder.statement());
    try
    {
      // Value 11 is already bound at position 1 when the second value's converter throws. That
      // setInt stays in the log, yet the cursor remains at 1, so the cursor advances only when the
      // whole call succeeds.
      partialBinder.bind(11, "bad");
      fail("Expected later converter failure");
    }
    catch (IllegalStateException expected)
    {
      assertEquals("later conversion failed", expected.getMessage());
      assertEquals(1, partialBinder.getNextIndex());
      assertEquals(1, partialRecorder.calls.size());
      assertEquals("setInt(1,11)", partialRecorder.calls.get(0));
    }
  }

  /**
   * Uses four alternating id/name positions to check index-only actions on a cursor: advancing,
   * refusing to run past the end, and failures that leave the cursor in place.
   */
  public void testCursorActionsAndFailureState() throws Exception
  {
    Schema schema = schema();
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.id).eq(SQL.param()).and(schema.name).eq(SQL.param())
        .and(schema.id).eq(SQL.param()).and(schema.name).eq(SQL.param()).build().compile(new H2Adapter());
    Recorder recorder = new Recorder();
    SQLParameterBinder binder = statement.binderFrom(recorder.statement(), 2);

    List<Integer> indexes = new ArrayList<>();
    // The action receives the current position, 2, and runs once, after which the cursor advances
    // by one to 3.
    assertSame(binder, binder.bindParameter((stmt, index) -> {
      indexes.add(index);
      stmt.setNull(index, Types.VARCHAR);
    }));
    assertEquals(List.of(2), indexes);
    assertEquals(3, binder.getNextIndex());
    assertEquals("setNull(2," + Types.VARCHAR + ")", recorder.calls.get(0));

    // "middle" lands at position 3, compared to the INTEGER id, so it is bound with setObject. The
    // action then gets position 4 and the cursor ends at 5.
    assertSame(binder, binder.bind("middle").bindParameter((stmt, index) -> {
      indexes.add(index);
      stmt.setString(index, "default");
    }));
    assertEquals(5, binder.getNextIndex());
    assertEquals(List.of(2, 4), indexes);
    assertEquals("setObject(3,middle)", recorder.calls.get(1));
    assertEquals("setString(4,default)", recorder.calls.get(2));

    // Position 5 is one past the last of four. The action must not run there, and the call is
    // rejected.
    binder.from(5);
    try
    {
      binder.bindParameter((stmt, index) -> fail("Action must not run beyond the final parameter"));
      fail("Expected end-position validation");
    }
    catch (IllegalArgumentException expected)
    {
      assertEquals(5, binder.getNextIndex());
      assertEquals(2, indexes.size());
    }

    binder.from(3);
    try
    {
      // An SQLException thrown by the action propagates, and the cursor stays at 3.
      binder.bindParameter((stmt, index) -> {
        throw new SQLException("action failure");
      });
      fail("Expected action failure");
    }
    catch (SQLException expected)
    {
      assertEquals("action failure", expected.getMessage());
      assertEquals(3, binder.getNextIndex());
    }

    try
    {
      // A null action is rejected with a NullPointerException before the cursor moves.
      binder.bindParameter(null);
      fail("Expected null action validation");
    }
    catch (NullPointerException expected)
    {
      assertEquals(3, binder.getNextIndex());
    }
  }

  /**
   * Uses seven alternating positions to check that skip moves the cursor without any setter call,
   * and that skip counts are validated before the cursor moves.
   */
  public void testCursorSkipMovesWithoutBindingAndValidatesAtomically() throws Exception
  {
    Schema schema = schema();
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.id).eq(SQL.param()).and(schema.name).eq(SQL.param())
        .and(schema.id).eq(SQL.param()).and(schema.name).eq(SQL.param()).and(schema.id).eq(SQL.param()).and(schema.name)
        .eq(SQL.param()).and(schema.id).eq(SQL.param()).build().compile(new H2Adapter());
    Recorder recorder = new Recorder();
    PreparedStatement jdbc = recorder.statement();
    SQLParameterBinder binder = statement.binder(jdbc);

    // skip() moves from 1 to 2 and records no JDBC call.
    assertSame(binder, binder.skip());
    assertEquals(2, binder.getNextIndex());
    assertSame(binder, binder.bind("two"));
    assertEquals(3, binder.getNextIndex());
    // skip(0) leaves the cursor in place, while skip(2) moves it from 3 to 5. Only the earlier
    // setString is in the log.
    assertSame(binder, binder.skip(0));
    assertSame(binder, binder.skip(2));
    assertEquals(5, binder.getNextIndex());
    assertEquals(1, recorder.calls.size());

    assertSame(binder, binder.bindParameter((stmt, index) -> stmt.setNull(index, Types.VARCHAR)));
    assertEquals(6, binder.getNextIndex());
    assertSame(binder, binder.skip());
    assertEquals(7, binder.getNextIndex());
    // The value-setter overload with an Object parameter binds position 7 and leaves the cursor at
    // 8, one past the last position.
    assertSame(binder, binder.bindParameter("last", (PreparedStatement stmt, int index, Object value) ->
        stmt.setString(index, (String)value)));
    assertEquals(8, binder.getNextIndex());

    assertEquals("setString(2,two)", recorder.calls.get(0));
    assertEquals("setNull(5," + Types.VARCHAR + ")", recorder.calls.get(1));
    assertEquals("setString(7,last)", recorder.calls.get(2));

    SQLParameterBinder independent = statement.binder(jdbc);
    assertEquals(1, independent.getNextIndex());
    assertEquals(8, binder.getNextIndex());

    int callCountBeforeFailures = recorder.calls.size();
    // The earlier calls stay as they are; from(4).skip(1) moves the cursor to 5 and adds no log
    // entries.
    assertSame(binder, binder.from(4).skip(1));
    assertEquals(5, binder.getNextIndex());
    assertEquals(callCountBeforeFailures, recorder.calls.size());

    assertSame(binder, binder.from(6).skip(2));
    assertEquals(8, binder.getNextIndex());
    assertEquals(callCountBeforeFailures, recorder.calls.size());

    // At the end position 8, skip(0) is still allowed.
    assertSame(binder, binder.from(8).skip(0));
    assertEquals(8, binder.getNextIndex());

    // From 8, every positive count runs past the end and negative counts are invalid.
    // Integer.MAX_VALUE added to 8 would overflow an int, and it too must be rejected with no
    // cursor change.
    for (int invalidCount : new int[] { -1, 1, 2, Integer.MAX_VALUE })
    {
      try
      {
        binder.skip(invalidCount);
        fail("Expected invalid skip count " + invalidCount);
      }
      catch (IllegalArgumentException expected)
      {
        assertEquals(8, binder.getNextIndex());
        assertEquals(callCountBeforeFailures, recorder.calls.size());
      }
    }

    try
    {
      // skip() at the end position is the same as skip(1) and fails in the same way.
      binder.skip();
      fail("Expected skip beyond the final cursor position");
    }
    catch (IllegalArgumentException expected)
    {
      assertEquals(8, binder.getNextIndex());
    }
  }

  /**
   * Checks bindDefault by position and by parameter identity. It also checks validation of index,
   * identity and nulls, none of which may call the setter.
   */
  public void testBindDefaultPositionalValidationAndOccurrenceIdentity() throws Exception
  {
    Schema schema = schema();
    // This setter fails the test if it is ever called, which proves bindDefault ignores the
    // parameter's configured value setter.
    SQLParameter repeated = SQL.param((stmt, index, value) -> {
      fail("Default binding must not invoke the configured value setter");
    });
    SQLParameter distinct = SQL.param();
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.id).eq(repeated).or(schema.id).eq(distinct)
        .or(schema.id).eq(repeated).build().compile(new H2Adapter());
    Recorder recorder = new Recorder();
    PreparedStatement jdbc = recorder.statement();

    List<Integer> indexes = new ArrayList<>();
    // A default setter receives only the statement and the position, never a value.
    SQLDefaultSetter defaultSetter = (stmt, index) -> {
      indexes.add(index);
      stmt.setString(index, "default-" + index);
    };

    statement.bindDefault(jdbc, 1, defaultSetter);
    statement.bindDefault(jdbc, 3, defaultSetter);
    assertEquals(List.of(1, 3), indexes);
    assertEquals("setString(1,default-1)", recorder.calls.get(0));
    assertEquals("setString(3,default-3)", recorder.calls.get(1));

    indexes.clear();
    // Binding by identity calls the setter at each occurrence of repeated, which are positions 1
    // and 3.
    statement.bindDefault(jdbc, repeated, defaultSetter);
    assertEquals(List.of(1, 3), indexes);

    indexes.clear();
    statement.bindDefault(jdbc, distinct, defaultSetter);
    assertEquals(List.of(2), indexes);

    indexes.clear();
    try
    {
      // A fresh parameter does not occur in the statement, so the call is rejected before any
      // setter runs.
      statement.bindDefault(jdbc, SQL.param(), defaultSetter);
      fail("Expected absent identity validation");
    }
    catch (IllegalArgumentException expected)
    {
      assertTrue(indexes.isEmpty());
    }

    // The statement has three positions, so 0 and 4 are both outside 1..3.
    for (int invalidIndex : new int[] { 0, 4 })
    {
      try
      {
        statement.bindDefault(jdbc, invalidIndex, defaultSetter);
        fail("Expected invalid positional index " + invalidIndex);
      }
      catch (IllegalArgumentException expected)
      {
        assertTrue(indexes.isEmpty());
      }
    }

    try
    {
      // The null checks below all fail with a NullPointerException before any setter runs.
      statement.bindDefault(null, 1, defaultSetter);
      fail("Expected null statement validation");
    }
    catch (NullPointerException expected)
    {
      assertTrue(indexes.isEmpty());
    }

    try
    {
      statement.bindDefault(jdbc, 1, (SQLDefaultSetter)null);
      fail("Expected null setter validation");
    }
    catch (NullPointerException expected)
    {
      assertTrue(indexes.isEmpty());
    }

    try
    {
      statement.bindDefault(jdbc, (SQLParameter)null, defaultSetter);
      fail("Expected null parameter validation");
    }
    catch (NullPointerException expected)
    {
      assertTrue(indexes.isEmpty());
    }
  }

  /**
   * Shows that when a default setter fails at a later occurrence, the bindings already made at
   * earlier occurrences are not undone.
   */
  public void testBindDefaultIdentityPreservesEarlierBindingsOnFailure() throws Exception
  {
    Schema schema = schema();
    SQLParameter repeated = SQL.param();
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.id).eq(repeated).or(schema.name).eq(SQL.param())
        .or(schema.id).eq(repeated).build().compile(new H2Adapter());
    Recorder recorder = new Recorder();
    List<Integer> indexes = new ArrayList<>();

    try
    {
      statement.bindDefault(recorder.statement(), repeated, (stmt, index) -> {
        indexes.add(index);
        stmt.setInt(index, index);
        // The setter binds its value before it throws at position 3. Both setInt calls are
        // therefore in the log when the SQLException surfaces.
        if (index == 3)
        {
          throw new SQLException("later default failure");
        }
      });
      fail("Expected later default setter failure");
    }
    catch (SQLException expected)
    {
      assertEquals("later default failure", expected.getMessage());
      assertEquals(List.of(1, 3), indexes);
      assertEquals("setInt(1,1)", recorder.calls.get(0));
      assertEquals("setInt(3,3)", recorder.calls.get(1));
    }
  }

  /**
   * Checks that the parameter accessors list one entry per occurrence, in SQL order, and keep the
   * identity of each parameter object.
   */
  public void testParameterAccessorsPreserveOccurrenceOrderAndIdentity()
  {
    Schema schema = schema();
    SQLParameter repeated = SQL.param();
    SQLParameter distinct = SQL.param();
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.id).eq(repeated).or(schema.name).eq(distinct).or(schema.id)
        .eq(repeated).build().compile(new H2Adapter());

    // The count is three, one per occurrence, although only two distinct parameter objects exist.
    assertEquals(3, statement.getParameterCount());
    assertSame(repeated, statement.getParameter(1));
    assertSame(distinct, statement.getParameter(2));
    assertSame(repeated, statement.getParameter(3));

    assertEquals(3, statement.getParameters().size());
    assertSame(repeated, statement.getParameters().get(0));
    assertSame(distinct, statement.getParameters().get(1));
    assertSame(repeated, statement.getParameters().get(2));

    try
    {
      // The returned list cannot be modified.
      statement.getParameters().clear();
      fail("Expected an immutable parameter list");
    }
    catch (UnsupportedOperationException expected)
    {
    }
  }

  /**
   * With no parameters, every index is outside the valid range, including 1.
   */
  public void testParameterAccessorsForNoParametersAndInvalidIndices()
  {
    Schema schema = schema();
    SQLStatement statement = SQL.selectAll().from(schema.table).build().compile(new H2Adapter());

    assertTrue(statement.getParameters().isEmpty());
    for (int invalidIndex : new int[] { 0, -1, 1 })
    {
      try
      {
        statement.getParameter(invalidIndex);
        fail("Expected invalid index failure for " + invalidIndex);
      }
      catch (IllegalArgumentException expected)
      {
        assertTrue(expected.getMessage().contains("outside"));
      }
    }
  }

  /**
   * With no parameters, an empty bind is a no-op, while binding by index or by an absent identity
   * fails without touching the statement.
   */
  public void testZeroParametersInvalidIndicesAndAbsentIdentity() throws Exception
  {
    Schema schema = schema();
    SQLStatement statement = SQL.selectAll().from(schema.table).build().compile(new H2Adapter());
    Recorder recorder = new Recorder();
    PreparedStatement jdbc = recorder.statement();

    statement.bind(jdbc, new Object[0]);
    assertTrue(recorder.calls.isEmpty());

    try
    {
      statement.bindParameter(jdbc, 1, "invalid");
      fail("Expected invalid index failure");
    }
    catch (IllegalArgumentException expected)
    {
      assertTrue(expected.getMessage().contains("outside"));
      assertTrue(recorder.calls.isEmpty());
    }

    SQLParameter absent = SQL.param();
    try
    {
      // Binding by a parameter that does not occur fails with a "not present" message.
      statement.bindParameter(jdbc, absent, "absent");
      fail("Expected absent identity failure");
    }
    catch (IllegalArgumentException expected)
    {
      assertTrue(expected.getMessage().contains("not present"));
      assertTrue(recorder.calls.isEmpty());
    }
  }

  /**
   * Shows how a null or a non-null value is bound when the type comes from the compared field,
   * comes from an explicit JDBC type, or cannot be found at all.
   */
  public void testTypedAndInferredNullAndUnknownNull() throws Exception
  {
    Schema schema = schema();
    Recorder recorder = new Recorder();
    PreparedStatement jdbc = recorder.statement();

    // The null takes its type from the INTEGER id field, so it becomes setNull.
    SQL.selectAll().from(schema.table).where(schema.id).eq(SQL.param()).build().compile(new H2Adapter()).bind(jdbc,
        (Object)null);
    assertTrue(recorder.calls.get(0).startsWith("setNull(1,"));
    recorder.calls.clear();

    SQL.selectAll().from(schema.table).where(SQL.eq(SQL.param(Types.VARCHAR), SQL.ONE)).build().compile(new H2Adapter()).bind(jdbc,
        (Object)null);
    assertEquals("setNull(1," + Types.VARCHAR + ")", recorder.calls.get(0));
    recorder.calls.clear();

    // A non-null value with an explicit type goes to the three-argument setObject with that type
    // code.
    SQL.selectAll().from(schema.table).where(SQL.eq(SQL.param(Types.INTEGER), SQL.ONE)).build().compile(new H2Adapter()).bind(jdbc, 9);
    assertEquals("setObject(1,9," + Types.INTEGER + ")", recorder.calls.get(0));
    recorder.calls.clear();

    try
    {
      // With no field and no explicit type, a null cannot be given a type. It is rejected with
      // "Cannot bind NULL" before any setter runs.
      SQL.selectAll().from(schema.table).where(SQL.eq(SQL.param(), SQL.ONE)).build().compile(new H2Adapter())
          .bind(jdbc, (Object)null);
      fail("Expected unresolved NULL type failure");
    }
    catch (IllegalArgumentException expected)
    {
      assertTrue(expected.getMessage().contains("Cannot bind NULL"));
      assertTrue(recorder.calls.isEmpty());
    }
  }

  /**
   * Checks that the null type is inferred from the compared field whichever side of the comparison
   * the parameter is on, and that an explicit type still wins.
   */
  public void testComparisonFieldsInferNullTypeInEitherOperandDirection() throws Exception
  {
    Schema schema = schema();
    H2Adapter adapter = new H2Adapter();
    // Both inferred cases must produce the adapter's null type for the id field's INTEGER.
    int expectedType = adapter.getJDBCTypeForNull(schema.id.getType());

    SQLParameter parameter = SQL.param();
    Recorder beforeField = new Recorder();
    SQLCondition fieldOnRight = SQL.eq(parameter, schema.id);
    SQL.selectAll().from(schema.table).where(fieldOnRight).build().compile(adapter).bind(beforeField.statement(),
        (Object)null);
    assertEquals("setNull(1," + expectedType + ")", beforeField.calls.get(0));

    SQLParameter afterField = SQL.param();
    Recorder afterFieldRecorder = new Recorder();
    SQLCondition fieldBeforeParameter = SQL.eq(schema.id, afterField);
    SQL.selectAll().from(schema.table).where(fieldBeforeParameter).build().compile(adapter).bind(afterFieldRecorder.statement(),
        (Object)null);
    assertEquals("setNull(1," + expectedType + ")", afterFieldRecorder.calls.get(0));

    Recorder explicitType = new Recorder();
    SQLCondition explicitCondition = SQL.eq(SQL.param(Types.VARCHAR), schema.id);
    SQL.selectAll().from(schema.table).where(explicitCondition).build().compile(adapter).bind(explicitType.statement(),
        (Object)null);
    assertEquals("setNull(1," + Types.VARCHAR + ")", explicitType.calls.get(0));
  }

  /**
   * Checks that one parameter used against fields of different types is bound with each
   * occurrence's own field type.
   */
  public void testRepeatedIdentityKeepsEachFieldType() throws Exception
  {
    Schema schema = schema();
    H2Adapter adapter = new H2Adapter();
    SQLParameter value = SQL.param();
    // value occurs first against the VARCHAR name (position 1) and then against the INTEGER id
    // (position 2).
    SQLCondition condition = SQL.eq(schema.name, value).and(SQL.eq(value, schema.id));
    SQLStatement statement = SQL.selectAll().from(schema.table).where(condition).build().compile(adapter);

    Recorder nullRecorder = new Recorder();
    statement.bindParameter(nullRecorder.statement(), value, null);
    assertEquals("setNull(1," + adapter.getJDBCTypeForNull(DBType.VARCHAR) + ")", nullRecorder.calls.get(0));
    assertEquals("setNull(2," + adapter.getJDBCTypeForNull(DBType.INTEGER) + ")", nullRecorder.calls.get(1));

    Recorder nonNullRecorder = new Recorder();
    // The String "42" fits VARCHAR and goes to setString at position 1. At position 2 it does not
    // fit INTEGER and goes to setObject rather than being parsed.
    statement.bindParameter(nonNullRecorder.statement(), value, "42");
    assertEquals("setString(1,42)", nonNullRecorder.calls.get(0));
    assertEquals("setObject(2,42)", nonNullRecorder.calls.get(1));
  }

  /**
   * Checks that a converter runs again for every occurrence on every call, with no reuse of
   * earlier results.
   */
  public void testRepeatedIdentityConvertsOncePerOccurrenceWithoutCaching() throws Exception
  {
    Schema schema = schema();
    // This single-element array is a counter the lambda can change. Each conversion appends the
    // new count, so the output shows the order of conversions.
    int[] conversions = { 0 };
    SQLParameter value = SQL.param(text -> {
      conversions[0]++;
      return text + "-" + conversions[0];
    });
    SQLCondition condition = SQL.eq(schema.name, value).or(SQL.eq(schema.name, value));
    SQLStatement statement = SQL.selectAll().from(schema.table).where(condition).build().compile(new H2Adapter());
    Recorder recorder = new Recorder();

    statement.bindParameter(recorder.statement(), value, "first");
    statement.bindParameter(recorder.statement(), value, "second");
    // Two calls with two occurrences each give 4 conversions. The suffixes 1 and 2 belong to the
    // first call and 3 and 4 to the second.
    assertEquals(4, conversions[0]);
    assertEquals("setString(1,first-1)", recorder.calls.get(0));
    assertEquals("setString(2,first-2)", recorder.calls.get(1));
    assertEquals("setString(1,second-3)", recorder.calls.get(2));
    assertEquals("setString(2,second-4)", recorder.calls.get(3));
  }

  /**
   * Checks the order of precedence among a parameter's converter, an explicit type, and a per-call
   * setter, including null values and setter failures.
   */
  public void testConverterAndSpecializedBinderPrecedenceIncludingNull() throws Exception
  {
    Recorder recorder = new Recorder();
    PreparedStatement jdbc = recorder.statement();
    Schema schema = schema();
    // The cast selects the SQL.param overload that takes a Function converter.
    SQLParameter parameter = SQL.param((Function<String, String>)value -> value.toUpperCase());
    SQL.selectAll().from(schema.table).where(schema.name).eq(parameter).build().compile(new H2Adapter()).bind(jdbc, "hello");
    assertEquals("setString(1,HELLO)", recorder.calls.get(0));

    recorder.calls.clear();
    // The converter turns every value into null. The explicit INTEGER type then yields setNull
    // with that code, even though the original value 3 was not null.
    SQLParameter nullConverted = SQL.param(Types.INTEGER, value -> null);
    SQL.selectAll().from(schema.table).where(schema.id).eq(nullConverted).build().compile(new H2Adapter()).bind(jdbc, 3);
    assertEquals("setNull(1," + Types.INTEGER + ")", recorder.calls.get(0));

    recorder.calls.clear();
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.name).eq(parameter).build().compile(new H2Adapter());
    // The per-call setter receives the raw null. Had the converter run first, value.toUpperCase()
    // on null would have thrown, so this shows the setter takes precedence.
    statement.bindParameter(jdbc, 1, null, (stmt, index, value) -> recorder.calls.add("custom(" + index + "," + value + ")"));
    assertEquals("custom(1,null)", recorder.calls.get(0));

    recorder.calls.clear();
    try
    {
      // An SQLException thrown by a per-call setter propagates to the caller unchanged.
      statement.bindParameter(jdbc, 1, "x",
          (stmt, index, value) -> {
            throw new SQLException("binder failure");
          });
      fail("Expected binder SQLException");
    }
    catch (SQLException expected)
    {
      assertEquals("binder failure", expected.getMessage());
    }
  }

  /**
   * Checks that one compiled statement can bind different JDBC statements with different values,
   * without state carried between them.
   */
  public void testCompiledStatementCanBindDifferentStatementsAndValues() throws Exception
  {
    Schema schema = schema();
    SQLStatement statement = SQL.selectAll().from(schema.table).where(schema.name).eq(SQL.param()).build()
        .compile(new H2Adapter());
    Recorder first = new Recorder();
    Recorder second = new Recorder();

    statement.bind(first.statement(), "first");
    statement.bind(second.statement(), "second");

    assertEquals("setString(1,first)", first.calls.get(0));
    assertEquals("setString(1,second)", second.calls.get(0));
  }

  /**
   * Runs insert, insert-select, select, and a repeated-parameter select against a real in-memory
   * H2 database, going through net4j connection handling.
   */
  public void testH2RoundTripThroughNet4jConnection() throws Exception
  {
    IDBAdapter adapter = new H2Adapter();
    JdbcDataSource dataSource = new JdbcDataSource();
    // DB_CLOSE_DELAY=-1 is an H2 setting that keeps the named in-memory database alive until the
    // JVM exits, rather than closing it when its last connection closes.
    dataSource.setURL("jdbc:h2:mem:dml_binding;DB_CLOSE_DELAY=-1");
    IDBDatabase database = DBUtil.openDatabase(adapter, adapter.createConnectionProvider(dataSource), "PUBLIC");
    IDBConnection connection = database.getConnection();

    // These are only net4j table descriptions used to compile SQL. The real tables are created by
    // the DDL below, and their names must match.
    IDBTable table = DBUtil.createSchema("PUBLIC", false, false).addTable("DML_BINDING");
    IDBField id = table.addField("ID", DBType.INTEGER);
    IDBField name = table.addField("NAME", DBType.VARCHAR);
    IDBTable copy = DBUtil.createSchema("PUBLIC", false, false).addTable("DML_BINDING_COPY");
    IDBField copyID = copy.addField("ID", DBType.INTEGER);
    IDBField copyName = copy.addField("NAME", DBType.VARCHAR);

    try
    {
      try (Statement statement = connection.createStatement())
      {
        statement.executeUpdate("CREATE TABLE DML_BINDING (ID INTEGER PRIMARY KEY, NAME VARCHAR(40))");
        statement.executeUpdate("CREATE TABLE DML_BINDING_COPY (ID INTEGER PRIMARY KEY, NAME VARCHAR(40))");
      }

      SQLStatement insert = SQL.insertInto(table).columns(id, name).values(SQL.param(), SQL.param()).build()
          .compile(adapter);
      // Each prepared statement is closed in its own finally block, so a failed assertion does not
      // leave it open.
      IDBPreparedStatement insertJDBC = insert.prepare(connection, ReuseProbability.LOW);
      try
      {
        insert.bind(insertJDBC, 17, "net4j");
        assertEquals(1, insertJDBC.executeUpdate());
      }
      finally
      {
        insertJDBC.close();
      }

      // The parameter lives in the subselect's WHERE clause, so the copy receives exactly the row
      // with ID 17.
      SQLStatement insertSelect = SQL.insertInto(copy).columns(copyID, copyName)
          .select(SQL.select(id, name).from(table).where(id).eq(SQL.param()).subSelect()).build().compile(adapter);
      IDBPreparedStatement insertSelectJDBC = insertSelect.prepare(connection, ReuseProbability.LOW);
      try
      {
        insertSelect.bind(insertSelectJDBC, 17);
        assertEquals(1, insertSelectJDBC.executeUpdate());
      }
      finally
      {
        insertSelectJDBC.close();
      }

      SQLStatement select = SQL.select(copyName).from(copy).where(copyID).eq(SQL.param()).build().compile(adapter);
      IDBPreparedStatement selectJDBC = select.prepare(connection, ReuseProbability.LOW);
      try
      {
        select.bind(selectJDBC, 17);
        ResultSet result = selectJDBC.executeQuery();
        try
        {
          assertTrue(result.next());
          assertEquals("net4j", result.getString(1));
          assertFalse(result.next());
        }
        finally
        {
          result.close();
        }
      }
      finally
      {
        selectJDBC.close();
      }

      SQLParameter repeated = SQL.param();
      // repeated occurs twice, so bindDefault sets 17 at both positions. The OR of two equal
      // conditions still matches only the one copied row.
      SQLStatement repeatedSelect = SQL.select(copyName).from(copy)
          .where(SQL.eq(copyID, repeated).or(SQL.eq(copyID, repeated))).build().compile(adapter);
      IDBPreparedStatement repeatedSelectJDBC = repeatedSelect.prepare(connection, ReuseProbability.LOW);
      try
      {
        repeatedSelect.bindDefault(repeatedSelectJDBC, repeated, (stmt, index) -> stmt.setInt(index, 17));
        ResultSet result = repeatedSelectJDBC.executeQuery();
        try
        {
          assertTrue(result.next());
          assertEquals("net4j", result.getString(1));
          assertFalse(result.next());
        }
        finally
        {
          result.close();
        }
      }
      finally
      {
        repeatedSelectJDBC.close();
      }
    }
    finally
    {
      // Closing the database in the outer finally block runs even when table creation or an inner
      // step fails.
      database.close();
    }
  }

  /**
   * Each call builds a new table description named item, with an INTEGER id and a VARCHAR name.
   * These two types drive the setters the adapter infers in the tests.
   */
  private static Schema schema()
  {
    IDBTable table = DBUtil.createSchema("binding", false, false).addTable("item");
    return new Schema(table, table.addField("id", DBType.INTEGER), table.addField("name", DBType.VARCHAR));
  }

  /**
   * Creates a dynamic proxy that implements only the given interface and routes every call to the
   * handler. The cast checks the proxy against the requested type.
   */
  private static <T> T proxy(Class<T> type, InvocationHandler handler)
  {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
  }

  /**
   * Supplies a return value for a proxy method that fits its return type.
   */
  private static Object defaultValue(Class<?> type)
  {
    // null is required for void methods and is acceptable for reference types. For a primitive
    // return type, a proxy returning null would throw on unboxing.
    if (!type.isPrimitive() || type == Void.TYPE)
    {
      return null;
    }

    if (type == Boolean.TYPE)
    {
      return false;
    }

    if (type == Character.TYPE)
    {
      return (char)0;
    }

    // The remaining primitive return types are given the int literal 0.
    return 0;
  }

  /**
   * Holds one table description together with its id and name fields, so tests can build
   * conditions against them.
   */
  private static final class Schema
  {
    private final IDBTable table;

    private final IDBField id;

    private final IDBField name;

    private Schema(IDBTable table, IDBField id, IDBField name)
    {
      this.table = table;
      this.id = id;
      this.name = name;
    }
  }

  /**
   * Records every setter call made on a proxied {@link PreparedStatement}.
   */
  private static final class Recorder implements InvocationHandler
  {
    /**
     * Every proxy made by statement() uses this object as its handler, so calls on all of them are
     * appended to this one list in call order.
     */
    private final List<String> calls = new ArrayList<>();

    private PreparedStatement statement()
    {
      return proxy(PreparedStatement.class, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
    {
      // Only methods whose name starts with set are logged. Other calls, such as executeUpdate,
      // just receive a default result.
      if (method.getName().startsWith("set"))
      {
        // The entry has the form name(index,value), with a third argument appended when present,
        // such as the type code of the three-argument setObject.
        calls.add(method.getName() + "(" + args[0] + "," + args[1] + (args.length > 2 ? "," + args[2] : "") + ")");
      }

      return defaultValue(method.getReturnType());
    }
  }

}

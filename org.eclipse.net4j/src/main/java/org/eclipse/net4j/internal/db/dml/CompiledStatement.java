/*
 * Holds a fixed SQL string plus an ordered list of parameter occurrences, and binds Java values
 * into a JDBC PreparedStatement at their 1-based positions. Values can be bound by one position,
 * by a run of positions, by parameter identity (which fills every position that parameter
 * occupies), or through the stateful ParameterBinder that walks positions forward. Most value
 * paths funnel into bindOccurrence, which picks how each value reaches JDBC. Preparation is
 * separate: prepare only asks the connection for a statement built from the SQL, and the bind
 * methods are applied to it afterwards.
 */
package org.eclipse.net4j.internal.db.dml;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.IDBConnection;
import org.eclipse.net4j.db.IDBPreparedStatement;
import org.eclipse.net4j.db.dml.SQLDefaultSetter;
import org.eclipse.net4j.db.dml.SQLParameter;
import org.eclipse.net4j.db.dml.SQLParameterBinder;
import org.eclipse.net4j.db.dml.SQLStatement;
import org.eclipse.net4j.db.dml.SQLValueSetter;

/**
 * One adapted, vendor-specific prepared-statement shape.
 *
 * <p>
 * Statement preparation is delegated to {@link IDBConnection}. This object owns only the adapter dialect and the JDBC parameter bindings.
 */
public final class CompiledStatement implements SQLStatement
{
  private final String sql;

  /**
   * One entry per JDBC placeholder in statement order, so list index i corresponds to JDBC index i
   * + 1.
   */
  private final List<ParameterOccurrence> occurrences;

  /**
   * Parallel to occurrences, holding each occurrence's parameter at the same index; a parameter
   * used twice appears twice.
   */
  private final List<SQLParameter> parameters;

  /**
   * Used only when a parameter has no explicit SQL type, to bind with the occurrence's inferred
   * type.
   */
  private final IDBAdapter adapter;

  /** Creates one compiled statement from its already-extracted bindings. */
  public CompiledStatement(String sql, List<ParameterOccurrence> occurrences, IDBAdapter adapter)
  {
    this.sql = Objects.requireNonNull(sql, "sql"); //$NON-NLS-1$
    // Copying the caller's list means later changes to it cannot shift the JDBC positions this
    // object binds to.
    this.occurrences = Collections.unmodifiableList(new ArrayList<>(Objects.requireNonNull(occurrences, "occurrences"))); //$NON-NLS-1$
    List<SQLParameter> parameterList = new ArrayList<>(this.occurrences.size());
    for (ParameterOccurrence occurrence : this.occurrences)
    {
      parameterList.add(occurrence.getParameter());
    }

    this.parameters = Collections.unmodifiableList(parameterList);
    this.adapter = Objects.requireNonNull(adapter, "adapter"); //$NON-NLS-1$
  }

  @Override
  public String getSQL()
  {
    return sql;
  }

  @Override
  public int getParameterCount()
  {
    return occurrences.size();
  }

  @Override
  public SQLParameter getParameter(int jdbcIndex)
  {
    // Positions are 1-based like JDBC, so 0 and anything above the occurrence count are rejected.
    if (jdbcIndex < 1 || jdbcIndex > occurrences.size())
    {
      throw new IllegalArgumentException("JDBC parameter index " + jdbcIndex + " is outside 1.." + occurrences.size()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return occurrences.get(jdbcIndex - 1).getParameter();
  }

  @Override
  public List<SQLParameter> getParameters()
  {
    // Returns the per-occurrence list, so its size always equals getParameterCount and a reused
    // parameter is listed once per use.
    return getParameterOccurrences();
  }

  /** Returns the immutable occurrence-ordered parameter identities. Reused parameters appear once per occurrence. */
  public List<SQLParameter> getParameterOccurrences()
  {
    return parameters;
  }

  @Override
  public IDBPreparedStatement prepare(IDBConnection connection, IDBPreparedStatement.ReuseProbability reuseProbability)
  {
    Objects.requireNonNull(connection, "connection"); //$NON-NLS-1$
    Objects.requireNonNull(reuseProbability, "reuseProbability"); //$NON-NLS-1$
    // Only the SQL is passed; no values are bound here.
    return connection.prepareStatement(sql, reuseProbability);
  }

  @Override
  public IDBPreparedStatement prepare(IDBConnection connection, int resultSetType, int resultSetConcurrency,
      IDBPreparedStatement.ReuseProbability reuseProbability)
  {
    Objects.requireNonNull(connection, "connection"); //$NON-NLS-1$
    Objects.requireNonNull(reuseProbability, "reuseProbability"); //$NON-NLS-1$
    return connection.prepareStatement(sql, resultSetType, resultSetConcurrency, reuseProbability);
  }

  @Override
  public int bind(PreparedStatement stmt, Object... values) throws SQLException
  {
    return bindFrom(stmt, 1, values);
  }

  @Override
  public int bindFrom(PreparedStatement stmt, int startJdbcIndex, Object... values) throws SQLException
  {
    Objects.requireNonNull(stmt, "stmt"); //$NON-NLS-1$
    Objects.requireNonNull(values, "values"); //$NON-NLS-1$
    // Checks that the whole run fits before binding anything. For example, with 3 occurrences,
    // start 2 and two values, value 0 goes to index 2 and value 1 to index 3. An empty values
    // array binds nothing and returns 0.
    validateRange(startJdbcIndex, values.length);
    for (int i = 0; i < values.length; ++i)
    {
      int jdbcIndex = startJdbcIndex + i;
      bindOccurrence(stmt, jdbcIndex, occurrences.get(jdbcIndex - 1), values[i], null, null);
    }

    return values.length;
  }

  @Override
  public int bindAll(PreparedStatement stmt, Object... values) throws SQLException
  {
    Objects.requireNonNull(stmt, "stmt"); //$NON-NLS-1$
    Objects.requireNonNull(values, "values"); //$NON-NLS-1$
    // Unlike bind, which accepts a shorter prefix, this demands exactly one value per occurrence.
    if (values.length != occurrences.size())
    {
      throw new IllegalArgumentException("Expected " + occurrences.size() + " parameter values but received " + values.length); //$NON-NLS-1$ //$NON-NLS-2$
    }

    return bindFrom(stmt, 1, values);
  }

  @Override
  public SQLParameterBinder binder(PreparedStatement stmt)
  {
    return binderFrom(stmt, 1);
  }

  @Override
  public SQLParameterBinder binderFrom(PreparedStatement stmt, int startJdbcIndex)
  {
    Objects.requireNonNull(stmt, "stmt"); //$NON-NLS-1$
    // A count of 0 lets the start equal the occurrence count plus 1, giving a binder positioned
    // after the last placeholder.
    validateRange(startJdbcIndex, 0);
    return new ParameterBinder(stmt, startJdbcIndex);
  }

  @Override
  public void bindParameter(PreparedStatement stmt, int jdbcIndex, Object value) throws SQLException
  {
    validateIndex(stmt, jdbcIndex);
    bindOccurrence(stmt, jdbcIndex, occurrences.get(jdbcIndex - 1), value, null, null);
  }

  @Override
  public void bindDefault(PreparedStatement stmt, int jdbcIndex, SQLDefaultSetter setter) throws SQLException
  {
    validateIndex(stmt, jdbcIndex);
    // The default setter is called directly, so the parameter's own setter, converter and SQL type
    // play no part.
    Objects.requireNonNull(setter, "setter").setDefaultValue(stmt, jdbcIndex); //$NON-NLS-1$
  }

  @Override
  public <JAVA> void bindParameter(PreparedStatement stmt, int jdbcIndex, JAVA value, SQLValueSetter<? super JAVA> setter) throws SQLException
  {
    validateIndex(stmt, jdbcIndex);
    bindOccurrence(stmt, jdbcIndex, occurrences.get(jdbcIndex - 1), value, Objects.requireNonNull(setter, "setter"), null); //$NON-NLS-1$
  }

  @Override
  public <JAVA, JDBC> void bindParameter(PreparedStatement stmt, int jdbcIndex, JAVA value, Function<JAVA, JDBC> converter)
      throws SQLException
  {
    validateIndex(stmt, jdbcIndex);
    bindOccurrence(stmt, jdbcIndex, occurrences.get(jdbcIndex - 1), value, null, Objects.requireNonNull(converter, "converter")); //$NON-NLS-1$
  }

  @Override
  public void bindParameter(PreparedStatement stmt, SQLParameter parameter, Object value) throws SQLException
  {
    Objects.requireNonNull(stmt, "stmt"); //$NON-NLS-1$
    Objects.requireNonNull(parameter, "parameter"); //$NON-NLS-1$
    // Parameters are matched by reference (==), not equals. The presence check runs first, so an
    // unknown parameter fails before any position is touched.
    boolean found = false;
    for (ParameterOccurrence occurrence : occurrences)
    {
      if (occurrence.getParameter() == parameter)
      {
        found = true;
        break;
      }
    }

    if (!found)
    {
      throw new IllegalArgumentException("Parameter identity is not present in this compiled statement"); //$NON-NLS-1$
    }

    // Every occurrence of the parameter gets the same value; a parameter used at indexes 1 and 3
    // is bound twice.
    for (int index = 0; index < occurrences.size(); ++index)
    {
      ParameterOccurrence occurrence = occurrences.get(index);
      if (occurrence.getParameter() == parameter)
      {
        bindOccurrence(stmt, index + 1, occurrence, value, null, null);
      }
    }
  }

  @Override
  public void bindDefault(PreparedStatement stmt, SQLParameter parameter, SQLDefaultSetter setter) throws SQLException
  {
    Objects.requireNonNull(stmt, "stmt"); //$NON-NLS-1$
    Objects.requireNonNull(parameter, "parameter"); //$NON-NLS-1$
    Objects.requireNonNull(setter, "setter"); //$NON-NLS-1$
    boolean found = false;
    for (ParameterOccurrence occurrence : occurrences)
    {
      found |= occurrence.getParameter() == parameter;
    }

    if (!found)
    {
      throw new IllegalArgumentException("Parameter identity is not present in this compiled statement"); //$NON-NLS-1$
    }

    for (int index = 0; index < occurrences.size(); ++index)
    {
      ParameterOccurrence occurrence = occurrences.get(index);
      if (occurrence.getParameter() == parameter)
      {
        // Each position of the parameter receives the default setter's value directly.
        setter.setDefaultValue(stmt, index + 1);
      }
    }
  }

  @Override
  public <JAVA> void bindParameter(PreparedStatement stmt, SQLParameter parameter, JAVA value, SQLValueSetter<? super JAVA> setter) throws SQLException
  {
    Objects.requireNonNull(stmt, "stmt"); //$NON-NLS-1$
    Objects.requireNonNull(parameter, "parameter"); //$NON-NLS-1$
    Objects.requireNonNull(setter, "setter"); //$NON-NLS-1$
    boolean found = false;
    for (ParameterOccurrence occurrence : occurrences)
    {
      found |= occurrence.getParameter() == parameter;
    }

    if (!found)
    {
      throw new IllegalArgumentException("Parameter identity is not present in this compiled statement"); //$NON-NLS-1$
    }

    for (int index = 0; index < occurrences.size(); ++index)
    {
      ParameterOccurrence occurrence = occurrences.get(index);
      if (occurrence.getParameter() == parameter)
      {
        // The caller's setter is applied directly at each position, bypassing the parameter's own
        // setter, converter and SQL type.
        setter.setValue(stmt, index + 1, value);
      }
    }
  }

  @Override
  public <JAVA, JDBC> void bindParameter(PreparedStatement stmt, SQLParameter parameter, JAVA value, Function<JAVA, JDBC> converter)
      throws SQLException
  {
    Objects.requireNonNull(stmt, "stmt"); //$NON-NLS-1$
    Objects.requireNonNull(parameter, "parameter"); //$NON-NLS-1$
    Objects.requireNonNull(converter, "converter"); //$NON-NLS-1$
    boolean found = false;
    // Searching the parallel parameters list gives the same answer as searching occurrences, since
    // both hold the same parameters in the same order.
    for (SQLParameter resolvedParameter : parameters)
    {
      found |= resolvedParameter == parameter;
    }

    if (!found)
    {
      throw new IllegalArgumentException("Parameter identity is not present in this compiled statement"); //$NON-NLS-1$
    }

    for (int index = 0; index < occurrences.size(); ++index)
    {
      ParameterOccurrence occurrence = occurrences.get(index);
      if (occurrence.getParameter() == parameter)
      {
        bindOccurrence(stmt, index + 1, occurrence, value, null, converter);
      }
    }
  }

  @Override
  public String toString()
  {
    return sql;
  }

  /**
   * Chooses one binding route per value in fixed priority: a call-supplied setter, then a
   * call-supplied converter, then the parameter's own setter, then the parameter's own converter;
   * the converted or raw value is then bound by explicit SQL type or, failing that, by the adapter
   * with the inferred type.
   */
  private <JAVA> void bindOccurrence(PreparedStatement stmt, int jdbcIndex, ParameterOccurrence occurrence, JAVA rawValue,
      SQLValueSetter<? super JAVA> call, Function<JAVA, ?> callConverter) throws SQLException
  {
    SQLParameter sqlParameter = occurrence.getParameter();
    // Only the Parameter implementation carries a setter, converter and SQL type; any other
    // SQLParameter falls through to inferred-type binding.
    Parameter parameter = sqlParameter instanceof Parameter ? (Parameter)sqlParameter : null;
    // A call-supplied setter owns the whole binding, so nothing below runs.
    if (call != null)
    {
      call.setValue(stmt, jdbcIndex, rawValue);
      return;
    }

    Object value = rawValue;
    if (callConverter != null)
    {
      // A null value is never passed to the converter and stays null.
      value = rawValue == null ? null : callConverter.apply(rawValue);
    }
    else if (parameter != null && parameter.getSetter() != null)
    {
      // The parameter's setter receives the raw value, and the SQL type is then skipped because of
      // the return.
      @SuppressWarnings("unchecked")
      SQLValueSetter<JAVA> parameterSetter = (SQLValueSetter<JAVA>)parameter.getSetter();
      parameterSetter.setValue(stmt, jdbcIndex, rawValue);
      return;
    }
    else if (rawValue != null && parameter != null && parameter.getConverter() != null)
    {
      // The parameter's converter is applied only to non-null values, so null reaches the SQL-type
      // or adapter step unchanged.
      @SuppressWarnings({ "rawtypes", "unchecked" })
      Function<Object, Object> parameterConverter = (Function)parameter.getConverter();
      value = parameterConverter.apply(rawValue);
    }

    Integer sqlType = parameter == null ? null : parameter.getSQLType();
    // An explicit SQL type lets null be bound via setNull and non-null values via setObject with
    // that type.
    if (sqlType != null)
    {
      if (value == null)
      {
        stmt.setNull(jdbcIndex, sqlType);
      }
      else
      {
        stmt.setObject(jdbcIndex, value, sqlType);
      }
    }
    else
    {
      DBType inferredType = occurrence.getInferredType();
      // Without an SQL type, null is only bindable when the occurrence has an inferred type.
      if (value == null && inferredType == null)
      {
        throw new IllegalArgumentException(
            "Cannot bind NULL at JDBC parameter " + jdbcIndex + ": specify SQL.param(sqlType) or use an explicit SQLValueSetter"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      // A non-null value may reach the adapter with a null inferred type; how that case is handled
      // rests with the adapter.
      adapter.bindParameter(stmt, jdbcIndex, inferredType, value);
    }
  }

  /**
   * Used by single-position binds; unlike validateRange, it does not accept the position just past
   * the end.
   */
  private void validateIndex(PreparedStatement stmt, int jdbcIndex)
  {
    Objects.requireNonNull(stmt, "stmt"); //$NON-NLS-1$
    if (jdbcIndex < 1 || jdbcIndex > occurrences.size())
    {
      throw new IllegalArgumentException("JDBC parameter index " + jdbcIndex + " is outside 1.." + occurrences.size()); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * Accepts a start from 1 to the occurrence count plus 1, then checks that count values fit in
   * the remaining positions.
   */
  private void validateRange(int startJdbcIndex, int count)
  {
    int parameterCount = occurrences.size();
    if (startJdbcIndex < 1 || startJdbcIndex > parameterCount + 1)
    {
      throw new IllegalArgumentException("JDBC start index " + startJdbcIndex + " is outside 1.." + (parameterCount + 1)); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // With 3 occurrences and start 3, only 3 - 2 = 1 position remains, so a count of 2 throws
    // while a count of 1 passes.
    if (count > parameterCount - (startJdbcIndex - 1))
    {
      throw new IllegalArgumentException(
          "Binding " + count + " values from JDBC index " + startJdbcIndex + " exceeds " + parameterCount + " parameters"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /** Sequential binder over this compiled statement; each bind advances only after the current value is accepted by JDBC. */
  private final class ParameterBinder implements SQLParameterBinder
  {
    private final PreparedStatement stmt;

    /**
     * The JDBC index the next sequential bind writes to; it may equal the occurrence count plus 1
     * once every position is filled.
     */
    private int nextIndex;

    private ParameterBinder(PreparedStatement stmt, int startIndex)
    {
      this.stmt = stmt;
      nextIndex = startIndex;
    }

    @Override
    public SQLParameterBinder bind(Object... values) throws SQLException
    {
      Objects.requireNonNull(values, "values"); //$NON-NLS-1$
      // If JDBC throws partway through bindFrom, earlier values may already be set on the
      // statement while nextIndex stays unchanged.
      validateRange(nextIndex, values.length);
      bindFrom(stmt, nextIndex, values);
      nextIndex += values.length;
      return this;
    }

    @Override
    public <JAVA> SQLParameterBinder bindParameter(JAVA value, SQLValueSetter<? super JAVA> setter) throws SQLException
    {
      // Checks the binder's own position so that a binder already past the end fails with a range
      // message rather than an index message.
      validateRange(nextIndex, 1);
      CompiledStatement.this.bindParameter(stmt, nextIndex, value, setter);
      ++nextIndex;
      return this;
    }

    @Override
    public SQLParameterBinder bindParameter(SQLDefaultSetter setter) throws SQLException
    {
      Objects.requireNonNull(setter, "setter"); //$NON-NLS-1$
      validateRange(nextIndex, 1);
      // Like bindDefault, this calls the default setter directly, with no parameter setter or SQL
      // type.
      setter.setDefaultValue(stmt, nextIndex);
      ++nextIndex;
      return this;
    }

    @Override
    public <JAVA, JDBC> SQLParameterBinder bindParameter(JAVA value, Function<JAVA, JDBC> converter) throws SQLException
    {
      validateRange(nextIndex, 1);
      CompiledStatement.this.bindParameter(stmt, nextIndex, value, converter);
      ++nextIndex;
      return this;
    }

    @Override
    public int getNextIndex()
    {
      return nextIndex;
    }

    @Override
    public SQLParameterBinder from(int jdbcIndex)
    {
      // Repositions without binding anything; the target may be the position just past the end.
      validateRange(jdbcIndex, 0);
      nextIndex = jdbcIndex;
      return this;
    }

    @Override
    public SQLParameterBinder skip()
    {
      return skip(1);
    }

    @Override
    public SQLParameterBinder skip(int count)
    {
      // Negative counts are refused so the binder can only move forward.
      if (count < 0)
      {
        throw new IllegalArgumentException("Skip count must not be negative: " + count); //$NON-NLS-1$
      }

      // Adding in long keeps a large count from wrapping to a negative int; for example, index 2
      // plus Integer.MAX_VALUE exceeds the int range and throws here.
      long destination = (long)nextIndex + count;
      if (destination > Integer.MAX_VALUE)
      {
        throw new IllegalArgumentException("Skipping " + count + " positions from JDBC index " + nextIndex + " overflows the valid range"); //$NON-NLS-1$ //$NON-NLS-2$
      }

      int destinationIndex = (int)destination;
      // The overflow check only guards the arithmetic, while this check keeps the destination
      // within 1 to the occurrence count plus 1.
      validateRange(destinationIndex, 0);
      nextIndex = destinationIndex;
      return this;
    }
  }
}

/*
 * Represents a parameter placeholder: a PARAMETER expression with no operands that carries an
 * optional SQL type plus a conversion function or a value setter. It prints by identity hash, the
 * same way Expression's diagnostics render parameters.
 */
package org.eclipse.net4j.internal.db.dml;

import java.util.function.Function;

import org.eclipse.net4j.db.dml.SQLParameter;
import org.eclipse.net4j.db.dml.SQLValueSetter;

public final class Parameter extends Expression implements SQLParameter
{
  private final Integer sqlType;

  private final Function<?, ?> converter;

  private final SQLValueSetter<?> setter;

  public Parameter(Integer sqlType, Function<?, ?> converter)
  {
    this(sqlType, converter, null);
  }

  public Parameter(Integer sqlType, SQLValueSetter<?> setter)
  {
    this(sqlType, null, setter);
  }

  /**
   * Each public constructor passes null for one of converter or setter, so at most one of them is
   * ever set; neither is checked for null.
   */
  private Parameter(Integer sqlType, Function<?, ?> converter, SQLValueSetter<?> setter)
  {
    super(Kind.PARAMETER);
    this.sqlType = sqlType;
    this.converter = converter;
    this.setter = setter;
  }

  public Integer getSQLType()
  {
    return sqlType;
  }

  public Function<?, ?> getConverter()
  {
    return converter;
  }

  public SQLValueSetter<?> getSetter()
  {
    return setter;
  }

  @Override
  public String toString()
  {
    return "Parameter@" + Integer.toHexString(System.identityHashCode(this));
  }
}

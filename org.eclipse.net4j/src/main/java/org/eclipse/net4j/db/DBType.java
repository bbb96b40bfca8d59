package org.eclipse.net4j.db;

import java.math.BigDecimal;

/**
 * The SQL types of {@link org.eclipse.net4j.db.ddl.IDBField fields}, each with the Java type that binds to it directly.
 */
public enum DBType
{
  BOOLEAN(Boolean.class), BIT(Boolean.class), TINYINT(Byte.class), SMALLINT(Short.class), INTEGER(Integer.class),
  BIGINT(Long.class), FLOAT(Float.class), REAL(Float.class), DOUBLE(Double.class), NUMERIC(BigDecimal.class),
  DECIMAL(BigDecimal.class), CHAR(String.class), VARCHAR(String.class), LONGVARCHAR(String.class),
  BINARY(byte[].class), VARBINARY(byte[].class), LONGVARBINARY(byte[].class);

  private final Class<?> javaType;

  private DBType(Class<?> javaType)
  {
    this.javaType = javaType;
  }

  public Class<?> getJavaType()
  {
    return javaType;
  }
}

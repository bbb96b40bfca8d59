/*
 * Fluent binder over a prepared statement's JDBC parameter indexes: from moves to an index, skip
 * advances past one or count parameters, and each bind call returns a binder so calls chain;
 * getNextIndex reports the index it will use next.
 */
package org.eclipse.net4j.db.dml;

import java.sql.SQLException;
import java.util.function.Function;

public interface SQLParameterBinder
{
  public int getNextIndex();

  public SQLParameterBinder from(int jdbcIndex);

  public SQLParameterBinder skip();

  public SQLParameterBinder skip(int count);

  public SQLParameterBinder bind(Object... values) throws SQLException;

  public <JAVA> SQLParameterBinder bindParameter(JAVA value, SQLValueSetter<? super JAVA> setter) throws SQLException;

  public SQLParameterBinder bindParameter(SQLDefaultSetter setter) throws SQLException;

  public <JAVA, JDBC> SQLParameterBinder bindParameter(JAVA value, Function<JAVA, JDBC> converter) throws SQLException;
}

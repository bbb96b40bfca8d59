package org.eclipse.net4j.internal.db.dml;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.dml.SQLParameter;

/**
 * Pairs a parameter with the DBType inferred for one place where it appears; both values are
 * stored as given, including null.
 */
public final class ParameterOccurrence
{
  private final SQLParameter parameter;

  private final DBType inferredType;

  public ParameterOccurrence(SQLParameter parameter, DBType inferredType)
  {
    this.parameter = parameter;
    this.inferredType = inferredType;
  }

  public SQLParameter getParameter()
  {
    return parameter;
  }

  public DBType getInferredType()
  {
    return inferredType;
  }
}

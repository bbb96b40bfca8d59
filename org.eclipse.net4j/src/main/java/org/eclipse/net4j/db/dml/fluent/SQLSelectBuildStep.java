/*
 * A SELECT that can be built, or wrapped as a sub-select for use inside other statements.
 */
package org.eclipse.net4j.db.dml.fluent;

import org.eclipse.net4j.db.dml.SQLSubSelect;

public interface SQLSelectBuildStep extends SQLBuildStep
{
  SQLSubSelect subSelect();
}

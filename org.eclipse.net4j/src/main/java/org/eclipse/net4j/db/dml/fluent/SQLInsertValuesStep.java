/*
 * INSERT whose values are supplied; only building remains.
 */
package org.eclipse.net4j.db.dml.fluent;

public interface SQLInsertValuesStep extends SQLBuildStep
{
}

/*
 * Filtered UPDATE; AND/OR can extend its condition before building.
 */
package org.eclipse.net4j.db.dml.fluent;

public interface SQLUpdateWhereStep extends SQLBuildStep, SQLConditionStep<SQLUpdateWhereStep>
{
}

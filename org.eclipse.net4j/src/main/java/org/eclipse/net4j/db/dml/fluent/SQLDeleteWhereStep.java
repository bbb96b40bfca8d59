/*
 * Filtered DELETE that can build or take more AND/OR conditions.
 */
package org.eclipse.net4j.db.dml.fluent;

public interface SQLDeleteWhereStep extends SQLBuildStep, SQLConditionStep<SQLDeleteWhereStep>
{
}

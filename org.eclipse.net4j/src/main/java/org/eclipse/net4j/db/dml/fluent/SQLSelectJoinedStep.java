/*
 * Completed join that offers everything SQLSelectSourceStep offers, including further joins.
 */
package org.eclipse.net4j.db.dml.fluent;

public interface SQLSelectJoinedStep extends SQLSelectSourceStep
{
}

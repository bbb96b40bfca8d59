/*
 * Marker expression type for parameters created by the SQL.param overloads.
 */
package org.eclipse.net4j.db.dml;

public interface SQLParameter extends SQLExpression
{
}

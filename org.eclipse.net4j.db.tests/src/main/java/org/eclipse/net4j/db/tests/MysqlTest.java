/*
 * Declares a class with no members, so it holds no tests to run.
 */
package org.eclipse.net4j.db.tests;

public class MysqlTest
{
}

/*
 * Gathers four test classes into one named JUnit suite, which runners fetch through the static
 * suite method and run in order added.
 */
package org.eclipse.net4j.db.tests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests
{
  public static Test suite()
  {
    TestSuite suite = new TestSuite("Tests for Net4j DB");
    suite.addTestSuite(H2Test.class);
    suite.addTestSuite(DBAdapterRegistryTest.class);
    suite.addTestSuite(BatchedStatementTest.class);
    suite.addTestSuite(DBSchemaAccessTest.class);
    return suite;
  }
}

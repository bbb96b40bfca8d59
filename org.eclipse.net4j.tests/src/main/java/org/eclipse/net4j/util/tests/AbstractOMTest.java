package org.eclipse.net4j.util.tests;

import junit.framework.TestCase;

/**
 * The JUnit 3 base of the tests; subclasses override {@link #doSetUp()} and {@link #doTearDown()}.
 */
public abstract class AbstractOMTest extends TestCase
{
  protected AbstractOMTest()
  {
  }

  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    doSetUp();
  }

  @Override
  protected void tearDown() throws Exception
  {
    try
    {
      doTearDown();
    }
    finally
    {
      super.tearDown();
    }
  }

  protected void doSetUp() throws Exception
  {
  }

  protected void doTearDown() throws Exception
  {
  }
}

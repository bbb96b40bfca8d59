package org.eclipse.net4j.db.tests;

import java.util.Map;

import junit.framework.TestCase;

import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.h2.H2Adapter;
import org.eclipse.net4j.db.mysql.MYSQLAdapter;
import org.eclipse.net4j.internal.db.DBAdapterDescriptor;
import org.eclipse.net4j.internal.db.DBAdapterRegistry;

/**
 * Tests the registry-entry behavior exposed by {@link DBAdapterRegistry}.
 *
 * @noreference This test case is not intended to be referenced by clients.
 */
public class DBAdapterRegistryEntriesTest extends TestCase
{
  /**
   * Verifies that two descriptors with the same identity, including case variants of the same name, are rejected.
   */
  public void testDuplicateDescriptorRegistrationIsRejected()
  {
    DBAdapterRegistry registry = new DBAdapterRegistry();

    // The anonymous subclass supplies createDBAdapter directly, so no extension lookup is
    // involved.
    registry.addDescriptor(new DBAdapterDescriptor("h2", "2.4") //$NON-NLS-1$ //$NON-NLS-2$
    {
      @Override
      public IDBAdapter createDBAdapter()
      {
        return new H2Adapter();
      }
    });

    try
    {
      // The name differs only in case and the version adds a trailing ".0". The test expects this
      // to be the same identity, so this add must throw IllegalStateException.
      registry.addDescriptor(new DBAdapterDescriptor("H2", "2.4.0") //$NON-NLS-1$ //$NON-NLS-2$
      {
        @Override
        public IDBAdapter createDBAdapter()
        {
          return new H2Adapter();
        }
      });
      fail("Expected duplicate descriptor identity"); //$NON-NLS-1$
    }
    catch (IllegalStateException expected)
    {
    }
  }

  /**
   * Verifies the entry-oriented query API without depending on OSGi registry extensions.
   */
  public void testGetElementsReturnsTypedEntriesInRegistryOrder()
  {
    DBAdapterRegistry registry = new DBAdapterRegistry();
    IDBAdapter mysql = new MYSQLAdapter();
    IDBAdapter h2 = new H2Adapter();

    registry.register(mysql);
    registry.register(h2);

    // MySQL was registered before H2, yet H2 is expected at index 0. Entries therefore come back
    // ordered by key ("h2" < "mysql"), not by insertion.
    Map.Entry<String, IDBAdapter>[] elements = registry.getElements();

    assertEquals(2, elements.length);
    assertEquals("h2", elements[0].getKey()); //$NON-NLS-1$
    assertSame(h2, elements[0].getValue());
    assertEquals("mysql", elements[1].getKey()); //$NON-NLS-1$
    assertSame(mysql, elements[1].getValue());
  }
}

package org.eclipse.net4j.db.tests;

import junit.framework.TestCase;

import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.db.IDBAdapterID;
import org.eclipse.net4j.internal.db.DBAdapterRegistry;
import org.eclipse.net4j.util.om.OMPlatform;

/**
 * Tests the DB adapter descriptors discovered without OSGi.
 *
 * @noreference This test case is not intended to be referenced by clients.
 */
public class DBAdapterRegistryStandaloneTest extends TestCase
{
  /**
   * Verifies that Plain Java discovery finds the H2 and PostgreSQL adapter descriptors and that adapters are resolved
   * and cached by their IDs.
   */
  public void testWorkspaceContributionsAreDiscoveredLazily()
  {
    // The discovery assertions below only hold for Plain Java discovery, so the test fails
    // outright when OSGi is running.
    assertFalse("This test must run as Plain Java", OMPlatform.INSTANCE.isOSGiRunning()); //$NON-NLS-1$

    DBAdapterRegistry registry = DBAdapterRegistry.INSTANCE;

    IDBAdapterID h22114ID = findAdapterID(registry, "h2"); //$NON-NLS-1$
    IDBAdapterID postgresqlID = findAdapterID(registry, "postgresql"); //$NON-NLS-1$

    assertNotNull("H2 descriptor was not discovered", h22114ID); //$NON-NLS-1$
    assertNotNull("PostgreSQL descriptor was not discovered", postgresqlID); //$NON-NLS-1$
    // The versions come from the discovered descriptors, not from adapter classes constructed
    // here.
    assertEquals("1.1.114", h22114ID.getVersion()); //$NON-NLS-1$
    assertEquals("9.0", postgresqlID.getVersion()); //$NON-NLS-1$

    IDBAdapter h22114 = registry.getAdapter(h22114ID);
    assertNotNull(h22114);
    assertEquals("h2", h22114.getName()); //$NON-NLS-1$
    assertEquals("1.1.114", h22114.getVersion()); //$NON-NLS-1$
    assertEquals("h2", h22114.getDatabaseProductNames()[0]); //$NON-NLS-1$
    // A second lookup with the same ID must return the identical instance, not just an equal one.
    assertSame("Adapter lookup must return the cached instance", h22114, registry.getAdapter(h22114ID)); //$NON-NLS-1$
  }

  /**
   * Matches names case-insensitively and returns the first match, or null when no ID has that
   * name.
   */
  private static IDBAdapterID findAdapterID(DBAdapterRegistry registry, String name)
  {
    for (IDBAdapterID id : registry.getAdapterIDs())
    {
      if (name.equalsIgnoreCase(id.getName()))
      {
        return id;
      }
    }

    return null;
  }
}

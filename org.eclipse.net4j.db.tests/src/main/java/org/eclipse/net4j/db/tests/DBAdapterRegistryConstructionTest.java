package org.eclipse.net4j.db.tests;

import java.util.Collections;

import junit.framework.TestCase;

import org.eclipse.net4j.db.IDBAdapter;
import org.eclipse.net4j.internal.db.DBAdapterRegistry;

/**
 * Tests construction parameters supported by {@link DBAdapterRegistry}.
 *
 * @noreference This test case is not intended to be referenced by clients.
 */
public class DBAdapterRegistryConstructionTest extends TestCase
{
  /**
   * Verifies that the registry constructors create independent, empty registries.
   */
  public void testConstructedRegistriesAreIndependentAndEmpty()
  {
    // Each constructor variant, including one seeded from an empty map, must yield a registry with
    // no entries.
    DBAdapterRegistry registryWithDefaultCapacity = new DBAdapterRegistry();
    DBAdapterRegistry registryWithInitialCapacity = new DBAdapterRegistry(4);
    DBAdapterRegistry registryWithInitialCapacityAndLoadFactor = new DBAdapterRegistry(4, 0.75f);
    DBAdapterRegistry registryWithEmptyInitialEntries = new DBAdapterRegistry(Collections.<String, IDBAdapter>emptyMap());

    assertTrue(registryWithDefaultCapacity.isEmpty());
    assertTrue(registryWithInitialCapacity.isEmpty());
    assertTrue(registryWithInitialCapacityAndLoadFactor.isEmpty());
    assertTrue(registryWithEmptyInitialEntries.isEmpty());

    // An empty registry must report a zero-length ID array, not null, because length is read
    // directly.
    assertEquals(0, registryWithDefaultCapacity.getAdapterIDs().length);
    assertEquals(0, registryWithInitialCapacity.getAdapterIDs().length);
    assertEquals(0, registryWithInitialCapacityAndLoadFactor.getAdapterIDs().length);
    assertEquals(0, registryWithEmptyInitialEntries.getAdapterIDs().length);
  }
}

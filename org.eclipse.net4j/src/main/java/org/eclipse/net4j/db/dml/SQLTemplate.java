/*
 * Turns a built fragment into an SQLStatement for a given IDBAdapter.
 */
package org.eclipse.net4j.db.dml;

import org.eclipse.net4j.db.IDBAdapter;

public interface SQLTemplate
{
  public SQLStatement compile(IDBAdapter adapter);
}

package org.eclipse.net4j.db.h2;

import org.eclipse.net4j.spi.db.DBAdapter;

/**
 * The adapter for H2.
 */
public class H2Adapter extends DBAdapter
{
}

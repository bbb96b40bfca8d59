package org.eclipse.net4j.util.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The {@link DataInputStream} that signals read their data from.
 */
public class ExtendedDataInputStream extends DataInputStream
{
  public ExtendedDataInputStream(InputStream in)
  {
    super(in);
  }
}

package org.eclipse.net4j.util.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * The {@link DataOutputStream} that signals write their data to.
 */
public class ExtendedDataOutputStream extends DataOutputStream
{
  public ExtendedDataOutputStream(OutputStream out)
  {
    super(out);
  }
}

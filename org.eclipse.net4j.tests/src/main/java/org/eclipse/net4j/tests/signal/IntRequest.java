/*
 * Writes the int as the request and returns the int read from the confirmation;
 * TestSignalProtocol's indication echoes it back.
 */
package org.eclipse.net4j.tests.signal;

import org.eclipse.net4j.signal.RequestWithConfirmation;
import org.eclipse.net4j.util.io.ExtendedDataInputStream;
import org.eclipse.net4j.util.io.ExtendedDataOutputStream;

/**
 * Sends an int that the peer returns.
 */
public class IntRequest extends RequestWithConfirmation<Integer>
{
  private final int value;

  public IntRequest(TestSignalProtocol protocol, int value)
  {
    // Signal ID 1; the peer's createIndication ignores the ID.
    super(protocol, (short)1);
    this.value = value;
  }

  @Override
  protected void requesting(ExtendedDataOutputStream out) throws Exception
  {
    out.writeInt(value);
  }

  @Override
  protected Integer confirming(ExtendedDataInputStream in) throws Exception
  {
    return in.readInt();
  }
}

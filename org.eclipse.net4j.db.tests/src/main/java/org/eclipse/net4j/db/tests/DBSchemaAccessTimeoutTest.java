package org.eclipse.net4j.db.tests;

import org.eclipse.net4j.db.IDBConnection;
import org.eclipse.net4j.db.IDBPreparedStatement;
import org.eclipse.net4j.db.IDBPreparedStatement.ReuseProbability;
import org.eclipse.net4j.util.concurrent.TimeoutRuntimeException;

/**
 * Tests schema access timeouts.
 *
 * @noreference This test case is not intended to be referenced by clients.
 */
public class DBSchemaAccessTimeoutTest extends DBSchemaAccessTest
{
  /**
   * A timed-out schema writer must remove its queued write request. Otherwise every reader would keep waiting forever.
   */
  public void testTimedOutWriterDoesNotBlockReaders() throws Exception
  {
    IDBConnection connection = database.getConnection();
    IDBPreparedStatement statement = connection.prepareStatement("SELECT 1", ReuseProbability.HIGH); //$NON-NLS-1$

    // The read access of statement is never released, so the writer can only finish by timing out
    // within WAIT_MILLIS.
    Worker writer = startSchemaWriter("TABLE1"); //$NON-NLS-1$
    writer.join(WAIT_MILLIS);
    assertFalse("Schema writer did not time out", writer.isAlive()); //$NON-NLS-1$

    Throwable failure = writer.getFailure();
    boolean timedOut = false;
    // The timeout may be wrapped, so the whole cause chain is searched.
    for (Throwable cause = failure; cause != null; cause = cause.getCause())
    {
      if (cause instanceof TimeoutRuntimeException)
      {
        timedOut = true;
        break;
      }
    }
    assertTrue("Schema writer did not report a timeout: " + failure, timedOut); //$NON-NLS-1$

    // A write request left in the queue after the timeout would block this reader on the test
    // thread.
    IDBConnection otherConnection = database.getConnection();
    otherConnection.prepareStatement("SELECT 2", ReuseProbability.HIGH).close(); //$NON-NLS-1$
    statement.close();
  }
}

package org.eclipse.net4j.db.tests;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.concurrent.CountDownLatch;

import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.eclipse.net4j.db.DBType;
import org.eclipse.net4j.db.IDBConnection;
import org.eclipse.net4j.db.IDBPreparedStatement;
import org.eclipse.net4j.db.IDBPreparedStatement.ReuseProbability;
import org.eclipse.net4j.db.IDBSchemaTransaction;
import org.eclipse.net4j.db.ddl.IDBTable;
import org.eclipse.net4j.internal.db.DBDatabase;
import org.eclipse.net4j.spi.db.DBAdapter;

/**
 * Tests schema access coordination using a database instance with a dummy adapter and stub JDBC connections.
 *
 * @noreference This test case is not intended to be referenced by clients.
 */
public class DBSchemaAccessTest extends TestCase
{
  /**
   * Upper bound for every join and polling loop, so a deadlock fails the test instead of hanging
   * it.
   */
  protected static final long WAIT_MILLIS = 10_000L;

  protected DBDatabase database;

  /**
   * Creates a database with a dummy adapter and a stub connection factory.
   */
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    // Each call to the factory yields a fresh stub connection, so no real database is needed.
    database = new DBDatabase(new TestAdapter(), DBSchemaAccessTest::createConnection, "TEST", false, false); //$NON-NLS-1$
  }

  @Override
  protected void tearDown() throws Exception
  {
    database.close();
    database = null;
    super.tearDown();
  }

  /**
   * Verifies that a thread holding a connection can borrow another statement while a schema writer is waiting. Once the
   * schema writer has been requested, other threads are held back until that pending schema access has completed.
   */
  public void testNestedStatementWhileSchemaWriterWaits() throws Exception
  {
    IDBConnection connection = database.getConnection();
    IDBPreparedStatement statement1 = connection.prepareStatement("SELECT 1", ReuseProbability.HIGH); //$NON-NLS-1$

    // The writer must queue, because statement1 still holds schema read access.
    Worker writer = startSchemaWriter("TABLE1"); //$NON-NLS-1$
    awaitWaiting(writer);

    // The thread that already holds access can still borrow a statement even though a writer is
    // queued.
    IDBPreparedStatement statement2 = connection.prepareStatement("SELECT 2", ReuseProbability.HIGH); //$NON-NLS-1$

    IDBConnection otherConnection = database.getConnection();
    // A reader on another connection must be held back behind the pending writer.
    Worker reader = start("reader", //$NON-NLS-1$
        () -> otherConnection.prepareStatement("SELECT 3", ReuseProbability.HIGH).close()); //$NON-NLS-1$
    awaitWaiting(reader);

    // Closing statement2 alone must not let the writer through while statement1 is still open.
    statement2.close();
    assertTrue(writer.isAlive());

    statement1.close();
    awaitSuccess(writer);
    awaitSuccess(reader);
  }

  /**
   * Verifies that a failed schema write attempt does not leave the database write locked.
   */
  public void testFailedSchemaWriterKeepsReadAccess() throws Exception
  {
    IDBConnection connection = database.getConnection();
    IDBPreparedStatement statement = connection.prepareStatement("SELECT 1", ReuseProbability.HIGH); //$NON-NLS-1$

    Worker failingWriter = startSchemaWriter("TABLE1"); //$NON-NLS-1$
    awaitWaiting(failingWriter);
    // The interrupt must surface as an InterruptedException somewhere in the worker's cause chain.
    failingWriter.interrupt();
    awaitInterrupted(failingWriter);

    // If the failed writer had left a write lock or a queued request behind, this writer could not
    // succeed after the close.
    Worker writer = startSchemaWriter("TABLE2"); //$NON-NLS-1$
    awaitWaiting(writer);

    statement.close();
    awaitSuccess(writer);
  }

  /**
   * Verifies that an interrupted write request does not remain in the waiting-writer queue.
   */
  public void testFailedWriteRequestDoesNotBlockReaders() throws Exception
  {
    IDBConnection connection = database.getConnection();
    IDBPreparedStatement statement = connection.prepareStatement("SELECT 1", ReuseProbability.HIGH); //$NON-NLS-1$

    Worker failingWriter = start("writer", //$NON-NLS-1$
        () -> database.endSchemaAccess(database.beginSchemaAccess(true)));
    awaitWaiting(failingWriter);
    failingWriter.interrupt();
    awaitInterrupted(failingWriter);

    IDBConnection otherConnection = database.getConnection();
    // This runs on the test thread, so a leftover queued write request would block here.
    otherConnection.prepareStatement("SELECT 2", ReuseProbability.HIGH).close(); //$NON-NLS-1$
    statement.close();
  }

  /**
   * Verifies that ending schema access with an unknown or null token is rejected and does not release active access.
   */
  public void testEndSchemaAccessRejectsInactiveToken() throws Exception
  {
    // A token that was never issued is rejected, even when no access is active.
    assertInactiveToken(new Object());

    IDBConnection connection = database.getConnection();
    IDBPreparedStatement statement = connection.prepareStatement("SELECT 1", ReuseProbability.HIGH); //$NON-NLS-1$

    assertInactiveToken(new Object());
    assertInactiveToken(null);

    // The writer must still wait after the rejected calls, proving they released nothing.
    Worker writer = startSchemaWriter("TABLE1"); //$NON-NLS-1$
    awaitWaiting(writer);

    statement.close();
    awaitSuccess(writer);
  }

  /**
   * Each reader must carry its own schema-access token so one reader cannot release another reader accidentally.
   */
  public void testRepeatedReaderTokenReleaseDoesNotReleaseAnotherReader() throws Exception
  {
    // Read tokens are distinct objects, so each release is tied to exactly one reader.
    Object firstToken = database.beginSchemaAccess(false);
    Object secondToken = database.beginSchemaAccess(false);
    assertNotSame(firstToken, secondToken);

    database.endSchemaAccess(firstToken);
    // A token that was already ended counts as inactive the second time.
    assertInactiveToken(firstToken);

    Worker writer = startSchemaWriter("TABLE1"); //$NON-NLS-1$
    awaitWaiting(writer);

    // The writer may only proceed once the second reader's token is ended.
    database.endSchemaAccess(secondToken);
    awaitSuccess(writer);
  }

  /**
   * A duplicate close from a caller still holding the returned statement must not also release an equivalent statement
   * that belongs to another operation.
   */
  public void testRepeatedCloseReleasesStatementOnce() throws Exception
  {
    IDBConnection connection = database.getConnection();
    IDBPreparedStatement statement1 = connection.prepareStatement("SELECT 1", ReuseProbability.HIGH); //$NON-NLS-1$

    IDBConnection otherConnection = database.getConnection();
    IDBPreparedStatement statement2 = otherConnection.prepareStatement("SELECT 2", ReuseProbability.HIGH); //$NON-NLS-1$

    // The second close must be a no-op. An extra release here would let the writer below proceed
    // before statement1 closes.
    statement2.close();
    statement2.close();

    // Both statements are checked out at once for the same SQL, so they must be separate objects.
    IDBPreparedStatement statement3 = otherConnection.prepareStatement("SELECT 2", ReuseProbability.HIGH); //$NON-NLS-1$
    IDBPreparedStatement statement4 = otherConnection.prepareStatement("SELECT 2", ReuseProbability.HIGH); //$NON-NLS-1$
    assertNotSame(statement3, statement4);

    statement4.close();
    statement3.close();

    Worker writer = startSchemaWriter("TABLE1"); //$NON-NLS-1$
    awaitWaiting(writer);

    statement1.close();
    awaitSuccess(writer);
  }

  /**
   * A repeated close call on an already closed statement must not release the schema access of a newer statement for
   * the same SQL.
   */
  public void testStaleStatementCloseDoesNotReleaseNewCheckout() throws Exception
  {
    IDBConnection connection = database.getConnection();
    IDBPreparedStatement staleStatement = connection.prepareStatement("SELECT 1", ReuseProbability.HIGH); //$NON-NLS-1$
    staleStatement.close();

    IDBPreparedStatement activeStatement = connection.prepareStatement("SELECT 1", ReuseProbability.HIGH); //$NON-NLS-1$
    assertNotSame(staleStatement, activeStatement);

    // This close acts on an already closed statement and must not release activeStatement's access
    // for the same SQL.
    staleStatement.close();

    Worker writer = startSchemaWriter("TABLE1"); //$NON-NLS-1$
    awaitWaiting(writer);

    activeStatement.close();
    awaitSuccess(writer);
  }

  /**
   * Only one of several concurrently active close calls for the same statement may release its schema-access lock.
   */
  public void testConcurrentStatementClosesReleaseOnce() throws Exception
  {
    IDBConnection connection = database.getConnection();
    IDBPreparedStatement statement1 = connection.prepareStatement("SELECT 1", ReuseProbability.HIGH); //$NON-NLS-1$
    IDBPreparedStatement statement2 = connection.prepareStatement("SELECT 2", ReuseProbability.HIGH); //$NON-NLS-1$

    // The latch releases both closers together so their close calls race.
    CountDownLatch start = new CountDownLatch(1);
    Worker close1 = start("close-1", () -> //$NON-NLS-1$
    {
      start.await();
      statement1.close();
    });
    Worker close2 = start("close-2", () -> //$NON-NLS-1$
    {
      start.await();
      statement1.close();
    });
    start.countDown();
    awaitSuccess(close1);
    awaitSuccess(close2);

    Worker writer = startSchemaWriter("TABLE1"); //$NON-NLS-1$
    awaitWaiting(writer);

    statement2.close();
    awaitSuccess(writer);
  }

  /**
   * Both unknown and null tokens must raise IllegalStateException.
   */
  private void assertInactiveToken(Object token)
  {
    try
    {
      database.endSchemaAccess(token);
      fail("IllegalStateException expected"); //$NON-NLS-1$
    }
    catch (IllegalStateException expected)
    {
    }
  }

  protected Worker startSchemaWriter(final String tableName)
  {
    // The transaction and the connection are closed in finally blocks, so a failed or interrupted
    // writer still gives back what it acquired.
    return start("schema-writer-" + tableName, () -> //$NON-NLS-1$
    {
      IDBConnection connection = database.getConnection();
      try
      {
        IDBSchemaTransaction schemaTransaction = connection.openSchemaTransaction();
        try
        {
          IDBTable table = schemaTransaction.getWorkingCopy().addTable(tableName);
          table.addField("ID", DBType.INTEGER); //$NON-NLS-1$
          schemaTransaction.commit();
        }
        finally
        {
          schemaTransaction.close();
        }
      }
      finally
      {
        connection.close();
      }
    });
  }

  protected static Worker start(String name, Task task)
  {
    Worker worker = new Worker(name, task);
    worker.start();
    return worker;
  }

  /**
   * Polls every 10 ms for up to WAIT_MILLIS. A thread only counts as waiting when it is parked
   * inside DBDatabase.beginSchemaAccess; waiting anywhere else keeps the loop polling, and
   * termination fails immediately.
   */
  protected static void awaitWaiting(Thread thread) throws InterruptedException
  {
    long end = System.currentTimeMillis() + WAIT_MILLIS;
    for (;;)
    {
      Thread.State state = thread.getState();
      if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING)
      {
        for (StackTraceElement element : thread.getStackTrace())
        {
          if (DBDatabase.class.getName().equals(element.getClassName()) && "beginSchemaAccess".equals(element.getMethodName())) //$NON-NLS-1$
          {
            return;
          }
        }
      }
      else if (state == Thread.State.TERMINATED)
      {
        fail(thread.getName() + " did not wait for schema access"); //$NON-NLS-1$
      }

      if (System.currentTimeMillis() > end)
      {
        fail(thread.getName() + " did not start waiting for schema access"); //$NON-NLS-1$
      }

      Thread.sleep(10L);
    }
  }

  /**
   * Rethrows any failure recorded by the worker as an assertion error, keeping the original as its
   * cause.
   */
  protected static void awaitSuccess(Worker worker) throws InterruptedException
  {
    worker.join(WAIT_MILLIS);
    assertFalse(worker.getName() + " did not finish", worker.isAlive()); //$NON-NLS-1$

    Throwable failure = worker.getFailure();
    if (failure != null)
    {
      AssertionFailedError error = new AssertionFailedError(worker.getName() + " failed: " + failure); //$NON-NLS-1$
      error.initCause(failure);
      throw error;
    }
  }

  /**
   * A worker that finished without failing also fails here, because its null failure has no
   * InterruptedException in its cause chain.
   */
  protected static void awaitInterrupted(Worker worker) throws InterruptedException
  {
    worker.join(WAIT_MILLIS);
    assertFalse(worker.getName() + " did not finish", worker.isAlive()); //$NON-NLS-1$

    Throwable failure = worker.getFailure();
    for (Throwable cause = failure; cause != null; cause = cause.getCause())
    {
      if (cause instanceof InterruptedException)
      {
        return;
      }
    }

    AssertionFailedError error = new AssertionFailedError(worker.getName() + " was not interrupted: " + failure); //$NON-NLS-1$
    error.initCause(failure);
    throw error;
  }

  /**
   * The one-element array lets the stub's handler return the proxy itself from getConnection,
   * although the proxy does not yet exist when the handler is created.
   */
  private static Connection createConnection()
  {
    Connection[] connection = new Connection[1];
    connection[0] = (Connection)createStub(Connection.class, connection);
    return connection[0];
  }

  /**
   * Creates a proxy that answers with default values and nested java.sql stubs, which all report the same connection.
   */
  private static Object createStub(final Class<?> type, final Connection[] connection)
  {
    InvocationHandler handler = (proxy, method, args) ->
    {
      switch (method.getName())
      {
      case "getConnection": //$NON-NLS-1$
        return connection[0];

      case "equals": //$NON-NLS-1$
        // equals and hashCode use identity, so each stub is only equal to itself.
        return proxy == args[0];

      case "hashCode": //$NON-NLS-1$
        return System.identityHashCode(proxy);

      case "toString": //$NON-NLS-1$
        return type.getSimpleName() + "Stub"; //$NON-NLS-1$
      }

      Class<?> returnType = method.getReturnType();
      if (returnType.isPrimitive())
      {
        // Reads element 0 of a fresh one-element array to get the primitive default, for example 0
        // for int and false for boolean; void methods return null.
        return returnType == Void.TYPE ? null : Array.get(Array.newInstance(returnType, 1), 0);
      }

      if (returnType == String.class)
      {
        return ""; //$NON-NLS-1$
      }

      if (returnType.isArray())
      {
        return Array.newInstance(returnType.getComponentType(), 0);
      }

      // Nested java.sql results are stubbed recursively. For example, a prepared statement stub
      // reports the same connection through getConnection.
      if (returnType.isInterface() && returnType.getName().startsWith("java.sql.")) //$NON-NLS-1$
      {
        return createStub(returnType, connection);
      }

      return null;
    };

    return Proxy.newProxyInstance(DBSchemaAccessTest.class.getClassLoader(), new Class<?>[] { type }, handler);
  }

  /**
   * Daemon threads keep a stuck worker from holding the JVM open. The failure is volatile so the
   * test thread reads what run stored.
   */
  protected static final class Worker extends Thread
  {
    private final Task task;

    private volatile Throwable failure;

    public Worker(String name, Task task)
    {
      super(name);
      this.task = task;
      setDaemon(true);
    }

    public Throwable getFailure()
    {
      return failure;
    }

    @Override
    public void run()
    {
      try
      {
        task.run();
      }
      catch (Throwable ex)
      {
        failure = ex;
      }
    }
  }

  /**
   * Minimal adapter with no reserved words, enough for DBDatabase to run against the stub
   * connections.
   */
  private static final class TestAdapter extends DBAdapter
  {
    public TestAdapter()
    {
      super("TEST", "1.0"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public String[] getReservedWords()
    {
      return new String[0];
    }
  }

  /**
   * Unlike Runnable, tasks may throw checked exceptions such as InterruptedException.
   */
  @FunctionalInterface
  protected interface Task
  {
    public void run() throws Exception;
  }
}

/*
 * These tests pause a TCP selector and a TCP client connector at chosen points with latches, so
 * that two races can be forced in a fixed order. The first test holds selector activation inside
 * openSelector while a registration is queued. It then checks that the registration is handled
 * once opening resumes. The second test parks a read inside a proxy input buffer and starts
 * asynchronous deactivation, then checks that cleanup blocks in TCPConnector.cleanUp until the
 * read ends and that a later read leaves the buffer alone. Worker threads store their first
 * Throwable in a shared reference, and each test asserts that it stays null.
 */
package org.eclipse.net4j.tests;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.internal.tcp.TCPClientConnector;
import org.eclipse.net4j.internal.tcp.TCPSelector;
import org.eclipse.net4j.tcp.ITCPPassiveSelectorListener;
import org.eclipse.net4j.tcp.ITCPSelector;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.tests.AbstractOMTest;

/**
 * Tests TCP concurrency edge cases.
 */
public class TCPConnectorConcurrencyTest extends AbstractOMTest
{
  /**
   * The three latches mark the stages: the selector entered openSelector, the selector may finish
   * opening, and the registration callback ran.
   */
  public void testRegistrationDuringSelectorStartupIsNotLost() throws Exception
  {
    CountDownLatch selectorOpening = new CountDownLatch(1);
    CountDownLatch continueOpening = new CountDownLatch(1);
    CountDownLatch registrationHandled = new CountDownLatch(1);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    TestTCPSelector selector = new TestTCPSelector(selectorOpening, continueOpening);
    ServerSocketChannel channel = ServerSocketChannel.open();

    // Activation runs on its own thread because TestTCPSelector.openSelector blocks the activating
    // thread until continueOpening is counted down.
    Thread activator = worker("tcp-selector-activator", failure, () -> LifecycleUtil.activate(selector));

    try
    {
      activator.start();
      assertTrue("Selector did not enter openSelector()", selectorOpening.await(5, TimeUnit.SECONDS));

      // The registration is ordered only after openSelector has been entered, so it reaches the
      // selector while startup is still in progress.
      selector.orderRegistration(channel, new ITCPPassiveSelectorListener()
      {
        @Override
        public void handleAccept(ITCPSelector selector, ServerSocketChannel serverSocketChannel)
        {
        }

        @Override
        public void handleRegistration(ITCPSelector selector, ServerSocketChannel serverSocketChannel)
        {
          registrationHandled.countDown();
        }
      });

      // Releasing the latch lets openSelector return, and the queued registration must then reach
      // handleRegistration.
      continueOpening.countDown();

      assertTrue("Queued registration was not processed after selector startup",
          registrationHandled.await(5, TimeUnit.SECONDS));
      join(activator);
      assertNull(failure.get());
    }
    finally
    {
      // Counting down again is harmless if it already happened, and it frees a blocked activator
      // when an earlier assertion failed.
      continueOpening.countDown();

      if (activator.isAlive())
      {
        join(activator);
      }

      LifecycleUtil.deactivate(selector);
      channel.close();
    }
  }

  /**
   * The deactivating thread must wait for the in-flight read before releasing the input buffer,
   * and a read after deactivation must not start another getting phase on the buffer.
   */
  public void testCleanupWaitsForInFlightReadAndPreventsNewReadAfterDeactivation() throws Exception
  {
    TestTCPClientConnector connector = new TestTCPClientConnector();
    connector.setHost("localhost");
    connector.setPort(1);
    // The proxy selector does nothing, so the connector never touches a real NIO selector during
    // activation or reads.
    connector.setSelector(createSelector());
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)64));

    CountDownLatch readStarted = new CountDownLatch(1);
    CountDownLatch finishRead = new CountDownLatch(1);
    AtomicInteger readCalls = new AtomicInteger();
    AtomicInteger releaseCalls = new AtomicInteger();
    IBuffer inputBuffer = createInputBuffer(readStarted, finishRead, readCalls, releaseCalls);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();
    Thread reader = null;
    Thread deactivator = null;

    try
    {
      connector.getConfig().setReceiveExecutor(receiveExecutor);
      LifecycleUtil.activate(connector);
      // The blocking buffer is injected after activation so that the next handleRead uses it.
      connector.setInputBuffer(inputBuffer);

      // handleRead calls startGetting on the proxy buffer, which counts the call and then blocks
      // until finishRead is released.
      reader = worker("tcp-input-reader", failure,
          () -> connector.handleRead(connector.getSelector(), connector.getSocketChannel()));
      reader.start();
      assertTrue("Read did not enter the buffer", readStarted.await(5, TimeUnit.SECONDS));

      CountDownLatch deactivationStarted = new CountDownLatch(1);
      deactivator = worker("tcp-input-deactivator", failure, () -> {
        deactivationStarted.countDown();
        connector.deactivateAsyncForTest();
      });
      deactivator.start();
      assertTrue("Deactivation did not start", deactivationStarted.await(5, TimeUnit.SECONDS));
      // The check succeeds only if the deactivator waits for a monitor inside TCPConnector.cleanUp
      // while the read thread is still blocked.
      assertTrue("Cleanup did not wait for the in-flight buffer read", awaitCleanupBlocked(deactivator));
      // No release may happen while the read still holds the buffer.
      assertEquals(0, releaseCalls.get());

      finishRead.countDown();
      join(reader);
      join(deactivator);

      assertNull(failure.get());
      assertEquals(1, readCalls.get());
      assertEquals(1, releaseCalls.get());

      // The connector is now deactivated, so this direct read must not call startGetting again and
      // readCalls must stay at 1.
      connector.handleRead(connector.getSelector(), connector.getSocketChannel());
      assertEquals("A deactivated connector must not acquire another input buffer", 1, readCalls.get());
    }
    finally
    {
      // This unblocks a read left waiting by a failed assertion, so the joins below can finish.
      finishRead.countDown();
      LifecycleUtil.deactivate(connector);

      if (reader != null)
      {
        join(reader);
      }

      if (deactivator != null)
      {
        join(deactivator);
      }

      receiveExecutor.shutdownNow();
    }
  }

  private static ITCPSelector createSelector()
  {
    // Every call except toString returns null.
    return (ITCPSelector)Proxy.newProxyInstance(ITCPSelector.class.getClassLoader(), new Class[] { ITCPSelector.class },
        (proxy, method, args) -> {
          if (method.getName().equals("toString"))
          {
            return TCPConnectorConcurrencyTest.class.getSimpleName();
          }

          return null;
        });
  }

  private static IBuffer createInputBuffer(CountDownLatch readStarted, CountDownLatch finishRead,
      AtomicInteger readCalls, AtomicInteger releaseCalls)
  {
    // Any buffer method other than toString, startGetting or release throws
    // UnsupportedOperationException. An unexpected call in a worker thread therefore ends up in
    // the failure reference.
    return (IBuffer)Proxy.newProxyInstance(IBuffer.class.getClassLoader(), new Class[] { IBuffer.class },
        (proxy, method, args) -> {
          switch (method.getName())
          {
          case "toString":
          {
            return "BlockingInputBuffer";
          }
          case "startGetting":
          {
            readCalls.incrementAndGet();
            readStarted.countDown();
            awaitLatch(finishRead);
            return null;
          }
          case "release":
          {
            releaseCalls.incrementAndGet();
            return null;
          }
          default:
          {
            throw new UnsupportedOperationException(method.toString());
          }
          }
        });
  }

  /**
   * compareAndSet keeps only the first failure. The daemon flag stops a stuck worker from keeping
   * the JVM alive.
   */
  private static Thread worker(String name, AtomicReference<Throwable> failure, Runnable runnable)
  {
    Thread thread = new Thread(() -> {
      try
      {
        runnable.run();
      }
      catch (Throwable ex)
      {
        failure.compareAndSet(null, ex);
      }
    }, name);
    thread.setDaemon(true);
    return thread;
  }

  /**
   * Polls for up to 5 seconds. It returns true as soon as the thread is BLOCKED on a monitor with
   * a TCPConnector.cleanUp frame on its stack. It returns false if the thread terminates or the
   * deadline passes first.
   */
  private static boolean awaitCleanupBlocked(Thread thread)
  {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);

    while (thread.isAlive() && System.nanoTime() < deadline)
    {
      if (thread.getState() == Thread.State.BLOCKED)
      {
        for (StackTraceElement frame : thread.getStackTrace())
        {
          if (frame.getClassName().equals("org.eclipse.net4j.internal.tcp.TCPConnector")
              && frame.getMethodName().equals("cleanUp"))
          {
            return true;
          }
        }
      }

      if (thread.getState() == Thread.State.TERMINATED)
      {
        return false;
      }

      // Yielding lets the watched thread run between state samples.
      Thread.yield();
    }

    return false;
  }

  /**
   * A timeout becomes an AssertionError, so a read that is never released fails the worker instead
   * of hanging it.
   */
  private static void awaitLatch(CountDownLatch latch)
  {
    try
    {
      if (!latch.await(5, TimeUnit.SECONDS))
      {
        throw new AssertionError("Timed out waiting for the read to continue");
      }
    }
    catch (InterruptedException ex)
    {
      // The interrupt flag is restored before the error is thrown, so callers can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new AssertionError(ex);
    }
  }

  /**
   * Waits up to 5 seconds. If the thread is still alive after that, it is interrupted and the test
   * fails with the thread's name.
   */
  private static void join(Thread thread)
  {
    try
    {
      thread.join(TimeUnit.SECONDS.toMillis(5));
      if (thread.isAlive())
      {
        thread.interrupt();
        throw new AssertionError("Worker did not terminate: " + thread.getName());
      }
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
      throw new AssertionError(ex);
    }
  }

  /**
   * Signals selectorOpening on entry to openSelector and then holds there until continueOpening is
   * released, before the real selector is opened.
   */
  private static final class TestTCPSelector extends TCPSelector
  {
    private final CountDownLatch selectorOpening;

    private final CountDownLatch continueOpening;

    public TestTCPSelector(CountDownLatch selectorOpening, CountDownLatch continueOpening)
    {
      this.selectorOpening = selectorOpening;
      this.continueOpening = continueOpening;
    }

    @Override
    protected Selector openSelector() throws IOException
    {
      selectorOpening.countDown();
      awaitLatch(continueOpening);
      return super.openSelector();
    }
  }

  private static final class TestTCPClientConnector extends TCPClientConnector
  {
    /**
     * Exposes the protected deactivateAsync so that the test can trigger it from a worker thread.
     */
    public void deactivateAsyncForTest()
    {
      deactivateAsync();
    }
  }
}

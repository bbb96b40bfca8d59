/*
 * Tests a round-robin scheduler that rotates between channels with queued send buffers, and a
 * scheduling connector built on it that sends notifications, deactivates, and moves through a
 * handshake. Channels and buffers are dynamic proxies. Removing a buffer from a channel's queue
 * stands in for sending it, and the later complete call decides whether the channel goes back into
 * the rotation. Concurrency tests park one thread at a chosen point through an overridden hook
 * (ControlledQueue.isEmpty, BlockingScheduler.offer or getNegotiator), start a competing action,
 * then release the parked thread. Workers store their first throwable in a shared reference, which
 * each test checks is null after joining the threads.
 */
package org.eclipse.net4j.tests;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.internal.net4j.RoundRobinScheduler;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.buffer.BufferState;
import org.eclipse.net4j.buffer.IBuffer;
import org.eclipse.net4j.connector.ConnectorState;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.INegotiationContext;
import org.eclipse.net4j.util.security.INegotiator;
import org.eclipse.net4j.util.security.NegotiationContext;
import org.eclipse.net4j.util.tests.AbstractOMTest;
import org.eclipse.spi.net4j.InternalChannel;
import org.eclipse.spi.net4j.SchedulingConnector;

@SuppressWarnings({ "boxing", "restriction" })
public class SchedulingConnectorTest extends AbstractOMTest {
  public void testEmptyScheduler() {
    RoundRobinScheduler scheduler = new RoundRobinScheduler();
    assertTrue(scheduler.isEmpty());
    assertNull(scheduler.select());
  }

  // A and C are each offered twice, yet every channel appears once per round. A and C each hold
  // three buffers and B holds two, so B drops out after its second send and the order is A B C A B
  // C A C.
  public void testDuplicateOffersAndUnequalQueueFairness() {
    RoundRobinScheduler scheduler = new RoundRobinScheduler();
    TestChannel a = new TestChannel("A", 3);
    TestChannel b = new TestChannel("B", 2);
    TestChannel c = new TestChannel("C", 3);
    scheduler.offer(a.channel);
    scheduler.offer(a.channel);
    scheduler.offer(b.channel);
    scheduler.offer(c.channel);
    scheduler.offer(c.channel);

    // Each step removes one buffer and completes with true, so a channel stays in the rotation
    // only while its queue still holds a buffer.
    assertSequence(scheduler, a, b, c, a, b, c, a, c);
    assertTrue(scheduler.isEmpty());
  }

  // Completing with false keeps the current channel selected even while B waits. A completion with
  // true then passes the turn to B, and A comes back because it still has one buffer.
  public void testPartialBufferKeepsCurrentChannel() {
    RoundRobinScheduler scheduler = new RoundRobinScheduler();
    TestChannel a = new TestChannel("A", 2);
    TestChannel b = new TestChannel("B", 1);
    scheduler.offer(a.channel);
    scheduler.offer(b.channel);

    assertSame(a.channel, scheduler.select());
    scheduler.complete(a.channel, false);
    assertSame(a.channel, scheduler.select());
    a.removeBuffer();
    scheduler.complete(a.channel, true);
    assertSame(b.channel, scheduler.select());
    b.removeBuffer();
    scheduler.complete(b.channel, true);
    assertSame(a.channel, scheduler.select());
  }

  public void testInactiveChannelRemovalAndClear() {
    RoundRobinScheduler scheduler = new RoundRobinScheduler();
    TestChannel a = new TestChannel("A", 1);
    scheduler.offer(a.channel);

    // The inactive channel is not returned by select. It is dropped instead, which leaves the
    // scheduler empty rather than keeping a dead entry.
    a.active = false;
    assertNull(scheduler.select());
    assertTrue(scheduler.isEmpty());

    a.active = true;
    scheduler.offer(a.channel);
    assertSame(a.channel, scheduler.select());
    scheduler.clear();
    assertTrue(scheduler.isEmpty());
    assertNull(scheduler.select());
  }

  // offer returns true only when the scheduler moves from idle to having work. A first offer is
  // that move.
  public void testFirstOfferRequestsScheduling() {
    RoundRobinScheduler scheduler = new RoundRobinScheduler();
    TestChannel channel = new TestChannel("A", 1);
    assertTrue(scheduler.offer(channel.channel));
    assertSame(channel.channel, scheduler.select());
  }

  // Eight threads offer the same channel at once, and exactly one of them may report the
  // idle-to-busy transition.
  public void testConcurrentDuplicateOffers() {
    RoundRobinScheduler scheduler = new RoundRobinScheduler();
    TestChannel channel = new TestChannel("A", 1);
    CountDownLatch ready = new CountDownLatch(8);
    CountDownLatch start = new CountDownLatch(1);
    AtomicInteger idleTransitions = new AtomicInteger();
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread[] threads = new Thread[8];
    for (int i = 0; i < threads.length; i++) {
      threads[i] = new Thread(() -> {
        try {
          ready.countDown();
          // A failed assertTrue here throws AssertionError. The catch below stores it in failure,
          // so the main thread sees it.
          assertTrue(awaitLatch(start));
          if (scheduler.offer(channel.channel)) {
            idleTransitions.incrementAndGet();
          }
        } catch (Throwable ex) {
          failure.compareAndSet(null, ex);
        }
      }, "scheduler-offer-" + i);
      threads[i].setDaemon(true);
      threads[i].start();
    }
    // Waiting until all eight threads reach the start barrier makes their offers race as tightly
    // as possible.
    assertTrue(awaitLatch(ready));
    start.countDown();
    for (Thread thread : threads) {
      join(thread);
    }

    assertNull(failure.get());
    assertEquals(1, idleTransitions.get());
    assertSame(channel.channel, scheduler.select());
  }

  // After its only buffer is sent, A's completion races a producer that re-adds a buffer and
  // offers again. In either order A must remain selectable with exactly one queued buffer.
  public void testConcurrentEnqueueDuringCompletion() {
    RoundRobinScheduler scheduler = new RoundRobinScheduler();
    TestChannel channel = new TestChannel("A", 1);
    scheduler.offer(channel.channel);
    assertSame(channel.channel, scheduler.select());
    channel.removeBuffer();

    CountDownLatch start = new CountDownLatch(1);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread producer = worker("scheduler-producer", start, failure, () -> {
      channel.addBuffer();
      scheduler.offer(channel.channel);
    });
    producer.start();
    start.countDown();

    scheduler.complete(channel.channel, true);
    join(producer);
    assertNull(failure.get());
    assertSame(channel.channel, scheduler.select());
    assertEquals(1, channel.queue.size());
  }

  // The selector is parked inside ControlledQueue.isEmpty just after it sees the queue empty,
  // while a producer adds a buffer and offers. The new buffer must not be lost when the selector
  // resumes with its empty result.
  public void testEnqueueRacingWithEmptySelectionIsNotLost() {
    RoundRobinScheduler scheduler = new RoundRobinScheduler();
    ControlledQueue queue = new ControlledQueue();
    TestChannel channel = new TestChannel("A", 1, queue);
    scheduler.offer(channel.channel);
    channel.removeBuffer();
    queue.arm();

    CountDownLatch producerAttempting = new CountDownLatch(1);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    AtomicReference<InternalChannel> selected = new AtomicReference<>();
    Thread selector = worker("scheduler-selector", new CountDownLatch(0), failure,
        () -> selected.set(scheduler.select()));
    selector.start();
    // Passing this latch means select is halted inside isEmpty, having already observed an empty
    // queue.
    assertTrue(awaitLatch(queue.emptyObserved));

    Thread producer = new Thread(() -> {
      // Counting down before taking the queue monitor lets the main thread release the selector
      // even if the producer cannot get that monitor until selection finishes.
      producerAttempting.countDown();
      try {
        synchronized (queue) {
          queue.add((IBuffer)Proxy.newProxyInstance(IBuffer.class.getClassLoader(), new Class<?>[] { IBuffer.class },
              new BufferHandler()));
        }
        scheduler.offer(channel.channel);
      } catch (Throwable ex) {
        failure.compareAndSet(null, ex);
      }
    }, "scheduler-queue-producer");
    producer.setDaemon(true);
    producer.start();

    assertTrue(awaitLatch(producerAttempting));
    queue.continueSelection.countDown();
    join(producer);
    join(selector);
    assertNull(failure.get());
    assertEquals(1, channel.queue.size());
    assertSame(channel.channel, scheduler.select());
  }

  // A completion for B while A is current returns false and leaves A current. Completions after
  // clear or remove also return false and must not put the channel back.
  public void testStaleAndNoncurrentCompletionDoNotReschedule() {
    RoundRobinScheduler scheduler = new RoundRobinScheduler();
    TestChannel a = new TestChannel("A", 1);
    TestChannel b = new TestChannel("B", 1);
    scheduler.offer(a.channel);
    scheduler.offer(b.channel);

    assertSame(a.channel, scheduler.select());
    assertFalse(scheduler.complete(b.channel, true));
    assertSame(a.channel, scheduler.select());

    scheduler.clear();
    assertFalse(scheduler.complete(a.channel, true));
    assertTrue(scheduler.isEmpty());

    scheduler.offer(a.channel);
    assertSame(a.channel, scheduler.select());
    scheduler.remove(a.channel);
    assertFalse(scheduler.complete(a.channel, true));
    assertTrue(scheduler.isEmpty());
  }

  // BlockingScheduler parks the producer's offer inside the scheduler. Deactivation must block
  // until that offer finishes and then leave no queued work and send no notification.
  public void testInFlightOfferCannotResurrectWorkAfterDeactivation() throws Exception {
    BlockingScheduler scheduler = new BlockingScheduler();
    TestSchedulingConnector connector = new TestSchedulingConnector();
    connector.setScheduler(scheduler);
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)64));
    LifecycleUtil.activate(connector);
    connector.setState(ConnectorState.CONNECTED);

    TestChannel channel = new TestChannel("A", 1);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Thread producer = worker("connector-offer", new CountDownLatch(0), failure, () -> connector.offer(channel.channel));
    producer.start();
    assertTrue(awaitLatch(scheduler.offerEntered));

    Thread deactivation = worker("connector-deactivation", new CountDownLatch(0), failure,
        () -> LifecycleUtil.deactivate(connector));
    deactivation.start();
    boolean deactivationBlocked;
    try {
      // BLOCKED means the deactivation thread waits for a monitor, which the test takes as proof
      // that it waits for the in-flight offer.
      deactivationBlocked = awaitBlocked(deactivation);
    } finally {
      // Releasing the offer in finally lets both workers end even when awaitBlocked fails or
      // throws.
      scheduler.continueOffer.countDown();
    }
    join(producer);
    join(deactivation);

    assertNull(failure.get());
    assertTrue("Deactivation did not wait for the in-flight offer", deactivationBlocked);
    assertTrue(connector.getScheduler().isEmpty());
    assertNull(connector.select());
    // The offer that was let through after deactivation must leave no work and send no
    // notification. The same holds for the offer below.
    assertEquals(0, connector.getNotificationCount());

    // BlockingScheduler's latch is already at zero, so this offer runs straight through on the
    // deactivated connector.
    connector.offer(channel.channel);
    assertTrue(connector.getScheduler().isEmpty());
    assertEquals(0, connector.getNotificationCount());
  }

  // While the test holds the connector's notification lock, an offer blocks before it can notify.
  // Deactivation bumps the notification revision in the meantime, so the stale notification must
  // be discarded once the lock is released.
  public void testPendingNotificationIsInvalidatedByDeactivation() throws Exception {
    TestSchedulingConnector connector = new TestSchedulingConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)64));
    LifecycleUtil.activate(connector);
    connector.setState(ConnectorState.CONNECTED);
    AtomicReference<Throwable> failure = new AtomicReference<>();
    Object notificationLock = getNotificationLock(connector);

    try {
      TestChannel channel = new TestChannel("A", 1);
      Thread notification;
      Thread deactivation;
      synchronized (notificationLock) {
        notification = worker("connector-pending-notification", new CountDownLatch(0), failure,
            () -> connector.offer(channel.channel));
        notification.start();
        assertTrue("Notification did not reach the notification lock", awaitBlocked(notification));

        long revision = getNotificationRevision(connector);
        deactivation = worker("connector-notification-deactivation", new CountDownLatch(0), failure,
            connector::deactivate);
        deactivation.start();
        // A changed revision shows that deactivation got past its revision update while the offer
        // was still stuck on the lock the test holds.
        if (!awaitRevisionChange(connector, revision)) {
          throw new AssertionError(
              "revision=" + revision + ", failure=" + failure.get() + ", state=" + deactivation.getState());
        }
      }

      join(notification);
      join(deactivation);
      assertNull(failure.get());
      assertEquals("A notification calculated before deactivation must be discarded", 0,
          connector.getNotificationCount());
    } finally {
      LifecycleUtil.deactivate(connector);
    }
  }

  // The second offer finds the scheduler already busy, so only one notification is counted.
  // Completing A notifies again because B waits, and completing B notifies nothing.
  public void testAsyncSenderContinuesAfterCompletionWithAnotherChannelPending() throws Exception {
    TestSchedulingConnector connector = new TestSchedulingConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)64));
    LifecycleUtil.activate(connector);
    try {
      TestChannel a = new TestChannel("A", 1);
      TestChannel b = new TestChannel("B", 1);
      connector.offer(a.channel);
      connector.offer(b.channel);
      assertEquals(1, connector.getNotificationCount());

      InternalChannel first = connector.select();
      assertSame(a.channel, first);
      a.removeBuffer();
      // Completion returns true and notifies again because B is still waiting. After B's completion
      // nothing is left, so it returns false.
      assertTrue(connector.complete(first));
      assertEquals(2, connector.getNotificationCount());

      InternalChannel second = connector.select();
      assertSame(b.channel, second);
      b.removeBuffer();
      assertFalse(connector.complete(second));
      assertNull(connector.select());
    } finally {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testClosingSelectedChannelContinuesWithNextChannel() throws Exception {
    TestSchedulingConnector connector = new TestSchedulingConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)64));
    LifecycleUtil.activate(connector);
    connector.setState(ConnectorState.CONNECTED);
    try {
      TestChannel a = new TestChannel("A", 1);
      TestChannel b = new TestChannel("B", 1);
      connector.offer(a.channel);
      connector.offer(b.channel);
      assertEquals(1, connector.getNotificationCount());

      InternalChannel first = connector.select();
      assertSame(a.channel, first);
      // Closing the selected channel hands the turn to B and notifies once more. The later
      // completion for the closed A is ignored.
      connector.closeChannel(first);
      assertEquals(2, connector.getNotificationCount());
      assertSame(b.channel, connector.select());
      assertFalse("A stale completion must be ignored", connector.complete(first));
      assertEquals(2, connector.getNotificationCount());
      assertSame(b.channel, connector.select());
    } finally {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testConnectorControlChannelLifecycleAndScheduling() throws Exception {
    TestSchedulingConnector connector = new TestSchedulingConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)64));
    LifecycleUtil.activate(connector);
    connector.setState(ConnectorState.CONNECTED);
    try {
      // The control channel exists only while the connector is active and has ID 0.
      assertNotNull(connector.getControlChannel());
      assertEquals(0, connector.getControlChannel().getID());

      IBuffer buffer = connector.provideBuffer();
      buffer.startPutting((short)0).put((byte)1);
      // Sending through the control channel schedules it like any other channel and raises exactly
      // one notification.
      connector.getControlChannel().sendBuffer(buffer);
      InternalChannel scheduled = connector.select();
      assertSame(connector.getControlChannel(), scheduled);
      assertEquals(1, connector.getNotificationCount());
      // The send queue is polled under its own monitor, the same one other code in this file uses
      // when touching a channel queue.
      synchronized (scheduled.getSendQueue()) {
        assertSame(buffer, scheduled.getSendQueue().poll());
      }
      // The buffer is released because it was taken from the connector's buffer factory and the
      // test removed it by hand.
      buffer.release();
      connector.complete(scheduled);

      assertTrue(connector.getScheduler().isEmpty());
    } finally {
      LifecycleUtil.deactivate(connector);
    }
    assertNull(connector.getControlChannel());
    assertTrue(connector.getScheduler().isEmpty());
  }

  // The getNegotiator hook parks an old-generation handshake completion. The connector is then
  // deactivated and reactivated, and after release the old completion must leave the new
  // activation in CONNECTING.
  public void testOldHandshakeCompletionCannotAdvanceReactivatedConnector() throws Exception {
    TestSchedulingConnector connector = new TestSchedulingConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)64));
    LifecycleUtil.activate(connector);
    connector.completeDeferredActivation();
    connector.beginHandshake();
    long oldGeneration = connector.handshakeGeneration();

    AtomicReference<Throwable> failure = new AtomicReference<>();
    CountDownLatch progressionEntered = new CountDownLatch(1);
    CountDownLatch allowProgression = new CountDownLatch(1);
    connector.blockHandshakeProgression(progressionEntered, allowProgression);
    Thread completion = worker("stale-handshake-completion", new CountDownLatch(0), failure,
        () -> connector.completeHandshake(oldGeneration));
    completion.start();
    // This waits until the hook has fired inside completeHandshake, so the reactivation below
    // happens while the old completion is parked.
    assertTrue("Handshake completion did not reach the post-lock progression point",
        progressionEntered.await(5, TimeUnit.SECONDS));

    LifecycleUtil.deactivate(connector);
    LifecycleUtil.activate(connector);
    connector.completeDeferredActivation();
    allowProgression.countDown();
    join(completion);
    assertNull(failure.get());

    try {
      assertEquals("An old HELLO advanced the new activation", ConnectorState.CONNECTING, connector.getState());
    } finally {
      LifecycleUtil.deactivate(connector);
    }
  }

  // A local loopback server connection gives a real socket. Filling the sender's buffer forces the
  // HELLO write to be partial, and the HELLO must still be recognised in WRITING state.
  public void testPartialTCPHelloRemainsClassifiableWhileWriting() throws Exception {
    TestSchedulingConnector connector = new TestSchedulingConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)64));
    LifecycleUtil.activate(connector);
    try (ServerSocketChannel server = ServerSocketChannel.open()) {
      server.bind(new InetSocketAddress("127.0.0.1", 0));
      try (SocketChannel sender = SocketChannel.open(server.getLocalAddress());
          SocketChannel receiver = server.accept()) {
        sender.configureBlocking(false);
        // A small send buffer makes the socket fill up after little data.
        sender.socket().setSendBufferSize(1024);
        // Saturate the socket so that the HELLO can only be written partially.
        ByteBuffer filler = ByteBuffer.allocate(64 * 1024);
        // In non-blocking mode write returns 0 once the socket cannot take more. clear rewinds the
        // same 64 KiB buffer for the next round.
        while (sender.write(filler) > 0) {
          filler.clear();
        }
        connector.beginHandshake();
        IBuffer hello = connector.provideBuffer();
        hello.startPutting((short)0).put((byte)0).putInt(0x45494B45).putInt(1);
        // write returns false when the buffer was not fully written.
        assertFalse("The saturated socket unexpectedly accepted the complete HELLO", hello.write(sender));
        assertEquals(BufferState.WRITING, hello.getState());
        assertTrue("A partially written HELLO could no longer be classified",
            connector.isHello((InternalChannel)connector.getControlChannel(), hello));
        hello.release();
      }
    } finally {
      LifecycleUtil.deactivate(connector);
    }
  }

  public void testDeactivationWhileTransmissionIsPending() throws Exception {
    TestSchedulingConnector connector = new TestSchedulingConnector();
    connector.getConfig().setBufferProvider(Net4jUtil.createBufferFactory((short)64));
    LifecycleUtil.activate(connector);
    connector.setState(ConnectorState.CONNECTED);
    InternalChannel control = (InternalChannel)connector.getControlChannel();
    Queue<IBuffer> queue = control.getSendQueue();
    IBuffer buffer = connector.provideBuffer();
    buffer.startPutting((short)0).put((byte)1);

    // The buffer stays queued on the selected control channel. Deactivation must drain that queue,
    // empty the scheduler and drop the control channel.
    control.sendBuffer(buffer);
    assertSame(control, connector.select());
    assertEquals(1, queue.size());

    LifecycleUtil.deactivate(connector);
    assertTrue(queue.isEmpty());
    assertTrue(connector.getScheduler().isEmpty());
    assertNull(connector.getControlChannel());
  }

  // The expected label string is fixed, so this helper fits only the three-channel fairness test.
  // Each label is a channel name plus its count of removed buffers.
  private void assertSequence(RoundRobinScheduler scheduler, TestChannel... channels) {
    List<String> actual = new ArrayList<>();
    for (int i = 0; i < channels.length; i++) {
      InternalChannel channel = scheduler.select();
      TestChannel expected = channels[i];
      assertSame(expected.channel, channel);
      actual.add(expected.name + expected.removeBuffer());
      scheduler.complete(channel, true);
    }

    assertEquals("[A1, B1, C1, A2, B2, C2, A3, C3]", actual.toString());
  }

  // Returns false after a five-second timeout. On interrupt it restores the flag and fails the
  // test.
  private static boolean awaitLatch(CountDownLatch latch) {
    try {
      return latch.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new AssertionError(ex);
    }
  }

  // The thread is returned without being started. A latch created with count 0 lets it run at
  // once. Only the first throwable is kept, and the thread is a daemon so a hung worker cannot
  // keep the JVM alive.
  private static Thread worker(String name, CountDownLatch start, AtomicReference<Throwable> failure,
      Runnable runnable) {
    Thread thread = new Thread(() -> {
      try {
        assertTrue(awaitLatch(start));
        runnable.run();
      } catch (Throwable ex) {
        failure.compareAndSet(null, ex);
      }
    }, name);
    thread.setDaemon(true);
    return thread;
  }

  private static void join(Thread thread) {
    try {
      // The join is bounded to five seconds. A worker still alive after that is interrupted and
      // reported as an assertion failure.
      thread.join(TimeUnit.SECONDS.toMillis(5));
      if (thread.isAlive()) {
        thread.interrupt();
        throw new AssertionError("Worker did not terminate: " + thread.getName());
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new AssertionError(ex);
    }
  }

  // Spins until the thread is BLOCKED on monitor entry, ends, or five seconds pass. A thread
  // waiting on a latch is WAITING rather than BLOCKED, so only monitor contention returns true.
  private static boolean awaitBlocked(Thread thread) {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    while (thread.isAlive() && thread.getState() != Thread.State.BLOCKED && System.nanoTime() < deadline) {
      Thread.yield();
    }
    if (thread.getState() == Thread.State.BLOCKED) {
      return true;
    }
    return false;
  }

  // Reads a private field by name, so renaming the field in SchedulingConnector breaks this
  // lookup. The same applies to getNotificationRevision.
  private static Object getNotificationLock(SchedulingConnector connector) throws Exception {
    java.lang.reflect.Field field = SchedulingConnector.class.getDeclaredField("schedulingNotificationLock");
    field.setAccessible(true);
    return field.get(connector);
  }

  private static long getNotificationRevision(SchedulingConnector connector) throws Exception {
    java.lang.reflect.Field field = SchedulingConnector.class.getDeclaredField("schedulingNotificationRevision");
    field.setAccessible(true);
    return field.getLong(connector);
  }

  // Polls the private revision field until it differs from the given value or five seconds pass,
  // and returns whether it changed.
  private static boolean awaitRevisionChange(SchedulingConnector connector, long revision) throws Exception {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
    while (getNotificationRevision(connector) == revision && System.nanoTime() < deadline) {
      Thread.yield();
    }
    if (getNotificationRevision(connector) != revision) {
      return true;
    }
    return false;
  }

  /**
   * Basic channel facade.
   *
   */
  private static final class TestChannel {
    /**
     * Used as the proxy's toString and as the label prefix in assertSequence.
     */
    private final String name;

    /**
     * The channel's send queue. It is returned by getSendQueue and locked by removeBuffer and
     * addBuffer.
     */
    private final Queue<IBuffer> queue;

    private final InternalChannel channel;

    /**
     * Counts removeBuffer calls. It still increases when the poll finds the queue empty.
     */
    private int next;

    /**
     * Read by the proxy on every isActive call, so a test can flip it after the channel was
     * offered.
     */
    private boolean active = true;

    public TestChannel(String name, int bufferCount) {
      this(name, bufferCount, new LinkedList<>());
    }

    /**
     * Fills the queue with inert buffer proxies and builds a channel proxy that answers
     * getSendQueue, isActive and toString. Every other method, equals and hashCode included, gets
     * defaultValue of its return type, so equals returns false and hashCode returns 0.
     */
    @SuppressWarnings("unchecked")
    public TestChannel(String name, int bufferCount, Queue<IBuffer> queue) {
      this.name = name;
      this.queue = queue;
      for (int i = 0; i < bufferCount; i++) {
        queue.add((IBuffer)Proxy.newProxyInstance(IBuffer.class.getClassLoader(), new Class<?>[] { IBuffer.class },
            new BufferHandler()));
      }

      InvocationHandler handler = (proxy, method, args) -> switch (method.getName()) {
      case "getSendQueue" -> queue;
      case "isActive" -> active;
      case "toString" -> name;
      default -> defaultValue(method.getReturnType());
      };
      channel = (InternalChannel)Proxy.newProxyInstance(InternalChannel.class.getClassLoader(),
          new Class<?>[] { InternalChannel.class }, handler);
    }

    /**
     * Polls the head under the queue monitor, then returns the running count starting at 1. The
     * first call returns 1 and the second returns 2.
     */
    public int removeBuffer() {
      synchronized (queue) {
        queue.poll();
      }
      return ++next;
    }

    public void addBuffer() {
      synchronized (queue) {
        queue.add((IBuffer)Proxy.newProxyInstance(IBuffer.class.getClassLoader(), new Class<?>[] { IBuffer.class },
            new BufferHandler()));
      }
    }
  }

  // A one-shot hook. The first isEmpty call after arm that finds the queue empty signals
  // emptyObserved and waits for continueSelection before returning true.
  private static final class ControlledQueue extends LinkedList<IBuffer> {
    private static final long serialVersionUID = 1L;

    private final CountDownLatch emptyObserved = new CountDownLatch(1);

    private final CountDownLatch continueSelection = new CountDownLatch(1);

    /**
     * Volatile because arm runs on the test thread while isEmpty runs on the selector thread.
     */
    private volatile boolean armed;

    public void arm() {
      armed = true;
    }

    @Override
    public boolean isEmpty() {
      boolean empty = super.isEmpty();
      if (empty && armed) {
        // Disarming before waiting means later isEmpty calls, including the producer's, return at
        // once.
        armed = false;
        emptyObserved.countDown();
        try {
          if (!continueSelection.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("Timed out releasing the empty queue observation");
          }
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          throw new AssertionError(ex);
        }
      }
      return empty;
    }
  }

  // Every offer signals offerEntered and waits for continueOffer. Both latches count once, so
  // after the release later offers pass straight through.
  private static final class BlockingScheduler extends RoundRobinScheduler {
    private final CountDownLatch offerEntered = new CountDownLatch(1);

    private final CountDownLatch continueOffer = new CountDownLatch(1);

    @Override
    public boolean offer(InternalChannel channel) {
      offerEntered.countDown();
      assertTrue(awaitLatch(continueOffer));
      return super.offer(channel);
    }
  }

  private static final class BufferHandler implements InvocationHandler {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      return defaultValue(method.getReturnType());
    }
  }

  // byte, char, float and double return types also get null. A proxy method with such a return
  // type would therefore throw a NullPointerException.
  private static Object defaultValue(Class<?> type) {
    if (type == boolean.class) {
      return false;
    }
    if (type == short.class) {
      return (short)0;
    }
    if (type == int.class) {
      return 0;
    }
    if (type == long.class) {
      return 0L;
    }
    return null;
  }

  /**
   * Exercises the SchedulingConnector base-class guarantees directly.
   */
  static final class TestSchedulingConnector extends SchedulingConnector {
    /**
     * Counts onSendingRequired calls, which the tests treat as sending notifications.
     */
    private int notificationCount;

    /**
     * Set by blockHandshakeProgression and cleared on first use, so only one getNegotiator call is
     * parked.
     */
    private CountDownLatch handshakeProgressionEntered;

    private CountDownLatch allowHandshakeProgression;

    private TestSchedulingConnector() {
    }

    @Override
    public INegotiator getNegotiator() {
      // The latches are copied before the field is cleared so the signal and the wait use the
      // armed pair. The wait on allow has no timeout.
      CountDownLatch entered = handshakeProgressionEntered;
      CountDownLatch allow = allowHandshakeProgression;
      if (entered != null) {
        handshakeProgressionEntered = null;
        entered.countDown();
        try {
          allow.await();
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          throw new AssertionError(ex);
        }
      }
      return super.getNegotiator();
    }

    @Override
    protected void onSendingRequired() {
      ++notificationCount;
    }

    @Override
    protected INegotiationContext createNegotiationContext() {
      return new NegotiationContext() {
        @Override
        public ByteBuffer getBuffer() {
          return null;
        }

        @Override
        public void transmitBuffer(ByteBuffer buffer) {
        }

        public void setUserID(String userID) {
        }
      };
    }

    public int getNotificationCount() {
      return notificationCount;
    }

    /**
     * These wrappers expose protected SchedulingConnector operations to the tests. complete always
     * passes true, meaning the channel finished its buffer.
     */
    public InternalChannel select() {
      return selectScheduledChannel();
    }

    public void offer(InternalChannel channel) {
      multiplexChannel(channel);
    }

    public boolean complete(InternalChannel channel) {
      return completeScheduledChannel(channel, true);
    }

    public void beginHandshake() {
      leaveConnecting();
    }

    public void completeDeferredActivation() {
      deferredActivate(true);
    }

    public long handshakeGeneration() {
      return controlHandshakeGeneration();
    }

    public void completeHandshake(long generation) {
      controlHandshakeCompleted(generation);
    }

    public boolean isHello(InternalChannel channel, IBuffer buffer) {
      return isControlHelloBuffer(channel, buffer);
    }

    /**
     * Arms the getNegotiator hook. It must be called before the thread that should park reaches
     * getNegotiator.
     */
    public void blockHandshakeProgression(CountDownLatch entered, CountDownLatch allow) {
      handshakeProgressionEntered = entered;
      allowHandshakeProgression = allow;
    }
  }
}

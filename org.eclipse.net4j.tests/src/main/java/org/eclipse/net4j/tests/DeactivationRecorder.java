/*
 * Counts lifecycle deactivations and releases a latch on each one, so a test can both wait for a
 * deactivation and check how many happened.
 */
package org.eclipse.net4j.tests;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.net4j.util.lifecycle.ILifecycle;
import org.eclipse.net4j.util.lifecycle.LifecycleEventAdapter;

class DeactivationRecorder extends LifecycleEventAdapter
{
  private final AtomicInteger deactivatedEvents;

  private final CountDownLatch connectorDeactivated;

  final WSFrameworkTest framework;

  DeactivationRecorder(WSFrameworkTest framework, AtomicInteger deactivatedEvents, CountDownLatch connectorDeactivated)
  {

    this.framework = framework;
    this.deactivatedEvents = deactivatedEvents;
    this.connectorDeactivated = connectorDeactivated;
  }

  @Override
  protected void onDeactivated(ILifecycle lifecycle)
  {
    // The shared counter is bumped before the latch opens, so a thread released by the latch
    // already sees this event counted.
    deactivatedEvents.incrementAndGet();
    connectorDeactivated.countDown();
  }
}

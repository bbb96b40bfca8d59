package org.eclipse.net4j.tests;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.net4j.util.lifecycle.ILifecycle;
import org.eclipse.net4j.util.lifecycle.LifecycleEventAdapter;

class WSFrameworkTestClosure15 extends LifecycleEventAdapter {
  final WSFrameworkTest test;

  private final AtomicInteger deactivatedEvents;

  private final CountDownLatch connectorDeactivated;

  WSFrameworkTestClosure15(WSFrameworkTest test, AtomicInteger deactivatedEvents,
      CountDownLatch connectorDeactivated) {
    this.test = test;
    this.deactivatedEvents = deactivatedEvents;
    this.connectorDeactivated = connectorDeactivated;
  }

  @Override
  protected void onDeactivated(ILifecycle lifecycle) {
    deactivatedEvents.incrementAndGet();
    connectorDeactivated.countDown();
  }
}

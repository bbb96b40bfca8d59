/*
 * Tests how the Lifecycle base class reacts to doAfterActivate() outcomes, using TestLifecycle to
 * count each hook call and to throw on demand. A ReactivationTrigger thrown on the first call
 * makes activate() deactivate and activate again internally. A plain failure is reported as a
 * LifecycleException, cleaned up by a deactivation and leaves the object INACTIVE and able to
 * activate again. If that cleanup also throws, its failure is kept as suppressed on the activation
 * failure. Each listener records the lifecycle event kinds as a comma-separated string, so the
 * exact order of events can be asserted.
 */
package org.eclipse.net4j.util.tests;

import org.eclipse.net4j.util.event.IListener;
import org.eclipse.net4j.util.lifecycle.ILifecycleEvent;
import org.eclipse.net4j.util.lifecycle.Lifecycle;
import org.eclipse.net4j.util.lifecycle.LifecycleException;
import org.eclipse.net4j.util.lifecycle.LifecycleState;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;

public class LifecycleTest extends AbstractOMTest
{
  public void testAfterActivationReactivationRestartsWithoutFailureEvents()
  {
    // No failure, reactivation on: the first doAfterActivate() throws the trigger, and the second
    // one returns normally.
    TestLifecycle lifecycle = new TestLifecycle(null, true);

    StringBuilder events = new StringBuilder();
    IListener listener = event -> {
      if (event instanceof ILifecycleEvent)
      {
        events.append(((ILifecycleEvent)event).getKind().name()).append(',');
      }
    };
    lifecycle.addListener(listener);

    try
    {
      lifecycle.activate();

      assertEquals(LifecycleState.ACTIVE, lifecycle.getLifecycleState());
      // Trace: doActivate (1), doAfterActivate (1) throws the trigger, doDeactivate (1),
      // doActivate (2), doAfterActivate (2) returns, which gives counts 2, 2 and 1.
      assertEquals(2, lifecycle.getActivateCount());
      assertEquals(2, lifecycle.getAfterActivateCount());
      assertEquals(1, lifecycle.getDeactivateCount());
      // The internal restart fires ABOUT_TO_ACTIVATE for each attempt but no deactivation events,
      // and ACTIVATED only once.
      assertEquals("ABOUT_TO_ACTIVATE,ABOUT_TO_ACTIVATE,ACTIVATED,", events.toString());

      lifecycle.deactivate();

      assertEquals(LifecycleState.INACTIVE, lifecycle.getLifecycleState());
      assertEquals(2, lifecycle.getDeactivateCount());
      assertEquals("ABOUT_TO_ACTIVATE,ABOUT_TO_ACTIVATE,ACTIVATED,ABOUT_TO_DEACTIVATE,DEACTIVATED,", events.toString());
    }
    finally
    {
      // Runs even when an assertion fails, so the listener is detached and the lifecycle is left
      // deactivated.
      lifecycle.removeListener(listener);
      lifecycle.deactivate();
    }
  }

  public void testAfterActivationFailureCleansUpAndAllowsRestart()
  {
    RuntimeException activationFailure = new RuntimeException("after activation failure");
    TestLifecycle lifecycle = new TestLifecycle(activationFailure, false);

    StringBuilder events = new StringBuilder();
    IListener listener = event -> {
      if (event instanceof ILifecycleEvent)
      {
        events.append(((ILifecycleEvent)event).getKind().name()).append(',');
      }
    };
    lifecycle.addListener(listener);

    try
    {
      try
      {
        lifecycle.activate();
        fail("Activation should report the doAfterActivate() failure");
      }
      catch (LifecycleException ex)
      {
        // The caller gets a LifecycleException carrying the original failure as its cause, not the
        // raw RuntimeException.
        assertSame(activationFailure, ex.getCause());
      }

      assertEquals(LifecycleState.INACTIVE, lifecycle.getLifecycleState());
      // The failed activation was cleaned up by exactly one doDeactivate() call.
      assertEquals(1, lifecycle.getDeactivateCount());
      // No ACTIVATED event is sent for the failed attempt; the cleanup fires the normal
      // deactivation pair.
      assertEquals("ABOUT_TO_ACTIVATE,ABOUT_TO_DEACTIVATE,DEACTIVATED,", events.toString());

      // The failure and the recorded events are cleared so that the second activation can be
      // checked on its own.
      lifecycle.setActivationFailure(null);
      events.setLength(0);
      lifecycle.activate();

      assertEquals(LifecycleState.ACTIVE, lifecycle.getLifecycleState());
      // The count is 2 because the counter is never reset and each activation called
      // doAfterActivate() once.
      assertEquals(2, lifecycle.getAfterActivateCount());
      assertEquals("ABOUT_TO_ACTIVATE,ACTIVATED,", events.toString());

      lifecycle.deactivate();

      assertEquals(LifecycleState.INACTIVE, lifecycle.getLifecycleState());
      assertEquals(2, lifecycle.getDeactivateCount());
      assertEquals("ABOUT_TO_ACTIVATE,ACTIVATED,ABOUT_TO_DEACTIVATE,DEACTIVATED,", events.toString());
    }
    finally
    {
      lifecycle.removeListener(listener);
      lifecycle.deactivate();
    }
  }

  public void testAfterActivationFailureRetainsCleanupFailureAsSuppressed()
  {
    RuntimeException activationFailure = new RuntimeException("after activation failure");
    RuntimeException cleanupFailure = new RuntimeException("deactivation failure");
    TestLifecycle lifecycle = new TestLifecycle(activationFailure, false);
    // Makes the cleanup deactivation throw as well.
    lifecycle.setDeactivationFailure(cleanupFailure);

    try
    {
      lifecycle.activate();
      fail("Activation should report the doAfterActivate() failure");
    }
    catch (LifecycleException ex)
    {
      assertSame(activationFailure, ex.getCause());
      // The cleanup failure is attached as suppressed to the activation failure rather than
      // replacing it as the cause.
      assertEquals(1, activationFailure.getSuppressed().length);
      assertSame(cleanupFailure, activationFailure.getSuppressed()[0]);
    }

    assertEquals(LifecycleState.INACTIVE, lifecycle.getLifecycleState());
    // Although doDeactivate() threw, the object still ends INACTIVE, and the counter shows the
    // cleanup ran once.
    assertEquals(1, lifecycle.getDeactivateCount());

    lifecycle.setDeactivationFailure(null);
    lifecycle.setActivationFailure(null);
    // Both failures are cleared, so this activation must succeed and show the earlier double
    // failure did not block a restart.
    lifecycle.activate();

    assertEquals(LifecycleState.ACTIVE, lifecycle.getLifecycleState());

    lifecycle.deactivate();
    assertEquals(LifecycleState.INACTIVE, lifecycle.getLifecycleState());
  }

  /**
   * Lifecycle stub whose hooks count their calls and throw the configured failures, so that tests
   * can check how the base class sequences and cleans up activation.
   */
  private static final class TestLifecycle extends Lifecycle
  {
    private RuntimeException deactivationFailure;

    private RuntimeException activationFailure;

    private int afterActivateCount;

    private int deactivateCount;

    private int activateCount;

    private boolean reactivateAfterFirstActivation;

    public TestLifecycle(RuntimeException activationFailure, boolean reactivateAfterFirstActivation)
    {
      this.activationFailure = activationFailure;
      this.reactivateAfterFirstActivation = reactivateAfterFirstActivation;
    }

    public int getAfterActivateCount()
    {
      return afterActivateCount;
    }

    public int getActivateCount()
    {
      return activateCount;
    }

    public int getDeactivateCount()
    {
      return deactivateCount;
    }

    public void setActivationFailure(RuntimeException activationFailure)
    {
      this.activationFailure = activationFailure;
    }

    public void setDeactivationFailure(RuntimeException deactivationFailure)
    {
      this.deactivationFailure = deactivationFailure;
    }

    @Override
    protected void doActivate()
    {
      ++activateCount;
    }

    @Override
    protected void doAfterActivate()
    {
      ++afterActivateCount;
      // The counter is incremented before this check, so only the first call throws the trigger
      // and the reactivated second call goes on.
      if (reactivateAfterFirstActivation && afterActivateCount == 1)
      {
        // The base class treats this thrown trigger as a request to restart activation, as the
        // first test shows, not as a failure.
        throw LifecycleUtil.ReactivationTrigger.createFor(this);
      }

      // Checked after the trigger, so when both are configured the first call throws only the
      // trigger.
      if (activationFailure != null)
      {
        throw activationFailure;
      }
    }

    @Override
    protected void doDeactivate()
    {
      // Counted before the throw, so a failing deactivation is still included in deactivateCount.
      ++deactivateCount;

      if (deactivationFailure != null)
      {
        throw deactivationFailure;
      }
    }
  }
}

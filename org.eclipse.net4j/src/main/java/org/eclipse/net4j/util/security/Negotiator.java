/*
 * Runs a negotiation as a state machine. Subclasses fill the transition table through init for
 * each state and event pair, and keep the current state in the context through getState and
 * setState. negotiate sets the initial state, routes every received buffer in as the buffer event,
 * and then fires the start event. process runs the matching transition while holding the context's
 * lock, then finishes the context outside that lock.
 */
package org.eclipse.net4j.util.security;

import java.nio.ByteBuffer;

/**
 * An {@link INegotiator} driven by a table of transitions. {@link #negotiate(INegotiationContext)} sets the initial
 * state and fires the start event; every received buffer fires the buffer event. Reaching the success or failure
 * state finishes the context.
 */
public abstract class Negotiator<STATE extends Enum<?>, EVENT extends Enum<?>> implements INegotiator
{
  private final Transition<STATE, EVENT>[][] transitions;

  private final STATE initialState;

  private final STATE successState;

  private final STATE failureState;

  private final EVENT startEvent;

  private final EVENT bufferEvent;

  private final boolean initiator;

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Negotiator(Class<STATE> stateEnum, Class<EVENT> eventEnum, STATE initialState, STATE successState,
      STATE failureState, EVENT startEvent, EVENT bufferEvent, boolean initiator)
  {
    // The table is indexed by the state and event ordinals; a null cell means that event is
    // ignored in that state.
    transitions = new Transition[stateEnum.getEnumConstants().length][eventEnum.getEnumConstants().length];
    this.initialState = initialState;
    this.successState = successState;
    this.failureState = failureState;
    this.startEvent = startEvent;
    this.bufferEvent = bufferEvent;
    this.initiator = initiator;
  }

  @Override
  public boolean isInitiator()
  {
    return initiator;
  }

  @Override
  public void negotiate(INegotiationContext context)
  {
    setState(context, initialState);
    // The receiver is installed before the start event, so replies to what the start transition
    // sends are not missed.
    context.setReceiver((receivingContext, buffer) -> process(receivingContext, bufferEvent, buffer));
    process(context, startEvent, null);
  }

  protected void init(STATE state, EVENT event, STATE targetState)
  {
    // A transition that only moves to targetState and ignores the buffer.
    init(state, event, (context, oldState, oldEvent, buffer) -> setState(context, targetState));
  }

  protected void init(STATE state, EVENT event, Transition<STATE, EVENT> transition)
  {
    // A later init for the same pair replaces the earlier transition.
    transitions[state.ordinal()][event.ordinal()] = transition;
  }

  protected abstract STATE getState(INegotiationContext context);

  protected abstract void setState(INegotiationContext context, STATE state);

  private void process(INegotiationContext context, EVENT event, ByteBuffer buffer)
  {
    Boolean success = null;
    synchronized (context)
    {
      STATE state = getState(context);
      Transition<STATE, EVENT> transition = transitions[state.ordinal()][event.ordinal()];
      if (transition != null)
      {
        transition.execute(context, state, event, buffer);
        STATE newState = getState(context);
        // Only a change into success or failure finishes the context, so staying in success does
        // not finish it twice.
        if (newState != state && (newState == successState || newState == failureState))
        {
          success = newState == successState;
        }
      }
    }

    if (success != null)
    {
      // Called after the lock is released.
      context.setFinished(success);
    }
  }

  /**
   * A transition of a {@link Negotiator}.
   */
  @FunctionalInterface
  public interface Transition<STATE, EVENT>
  {
    public void execute(INegotiationContext context, STATE state, EVENT event, ByteBuffer buffer);
  }
}

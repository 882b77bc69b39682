package com.selrobex.drasator.api.admin.pack;

import com.selrobex.drasator.DrasatorException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A simple state machine that moves between states when events occur.
 *
 * S the type of State
 * E the type of Event
 * O the type of User object used in State Transitions
 */
public class StateMachine<S extends Enum, E extends Enum, O> {

  /**
   * Simple class to represent movements from one state to another.
   */
  public class StateTransition {

    /**
     * Receives its own transition, so the logic can read the target state and user object before
     * the move happens.
     */
    protected final Consumer<StateTransition> mLogic;
    protected final S mNextState;
    protected final O mUserObject;

    StateTransition(final S theState, final Consumer theMethod, final O theUserObject) {
      mNextState = theState;
      mLogic = theMethod;
      mUserObject = theUserObject;
    }

    public S getNextState() {
      return mNextState;
    }

    public O getUserObject() {
      return mUserObject;
    }

  }

  /**
   * Keyed by start state, then by event. Each state and event pair holds at most one transition.
   */
  protected final Map<S, Map<E, StateTransition>> mTransitions = new HashMap<S, Map<E, StateTransition>>();
  protected S mCurrentState;
  protected StateTransition mCurrentTransition = null;

  public StateMachine(final S theFirstState) {
    mCurrentState = theFirstState;
  }

  /**
   * Add a transition from one state to another based on the input event.
   *
   * @param theStartState the starting state
   * @param theEvent      the triggering event
   * @param theNextState  the ending state
   * @param theMethod     the lambda to execute
   */
  public void addTransition(final S theStartState, final E theEvent, final S theNextState, final Consumer<StateTransition> theMethod,
                            final O theUserObject) {
    // The inner map is created on first use for each start state.
    if (!mTransitions.containsKey(theStartState)) {
      final Map<E, StateTransition> anEventMap = new HashMap<E, StateTransition>();
      mTransitions.put(theStartState, anEventMap);
    }

    final StateTransition aStateTransition = new StateTransition(theNextState, theMethod, theUserObject);
    final Map<E, StateTransition> anEventMap = mTransitions.get(theStartState);
    // A second registration for the same state and event throws, and the first transition stays in
    // place.
    if (anEventMap.containsKey(theEvent)) {
      throw new DrasatorException(String.format("The transition from %s to %s for the event %s already exists",
                                               theStartState.name(), theNextState.name(), theEvent.name()));
    }
    anEventMap.put(theEvent, aStateTransition);

  }

  /**
   * When the event happens, transition to the next state based on the input event.
   *
   * @param theEvent the triggering event
   */
  public void eventOccurred(final E theEvent) {
    // A state with no registered events rejects every event. The current state is left unchanged.
    final Map<E, StateTransition> anEventMap = mTransitions.get(mCurrentState);
    if (anEventMap == null) {
      throw new DrasatorException(String.format("Event %s is not allowed when in state %s", theEvent.name(), mCurrentState.name()));
    }

    mCurrentTransition = anEventMap.get(theEvent);
    if (mCurrentTransition == null) {
      throw new DrasatorException(String.format("Event %s is not allowed when in state %s", theEvent.name(), mCurrentState.name()));
    }

    // The state advances only if the logic returns normally. If it throws, the exception
    // propagates and the machine stays in its old state. The finally block clears the current
    // transition in both cases.
    try {
      if (mCurrentTransition.mLogic != null) {
        mCurrentTransition.mLogic.accept(mCurrentTransition);
      }
      mCurrentState = mCurrentTransition.getNextState();
    }
    finally {
      mCurrentTransition = null;
    }
  }


  public S getCurrentState() {
    return mCurrentState;
  }


}

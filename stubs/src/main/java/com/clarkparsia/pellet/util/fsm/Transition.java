// Stand-in for the Pellet reasoner library (com.clarkparsia.pellet), not served by any registry: com.clarkparsia.pellet.util.fsm.Transition
package com.clarkparsia.pellet.util.fsm;

import java.util.Objects;

/**
 * A transition of a finite state machine: to a state, on a symbol or, without one, on no input.
 */
public class Transition<T> {

    private final T mName;

    private final State<T> mTo;

    /**
     * An epsilon transition.
     */
    public Transition(final State<T> theTo) {
        this(null, theTo);
    }

    public Transition(final T theName, final State<T> theTo) {
        mName = theName;
        mTo = theTo;
    }

    public T getName() {
        return mName;
    }

    public State<T> getTo() {
        return mTo;
    }

    public boolean isEpsilon() {
        return mName == null;
    }

    /**
     * @return true if the transition is on the given symbol
     */
    public boolean hasName(final T theName) {
        return mName == null ? theName == null : mName.equals(theName);
    }

    @Override
    public boolean equals(final Object theObject) {
        if (!(theObject instanceof Transition)) {
            return false;
        }
        final Transition<?> aTransition = (Transition<?>) theObject;
        return Objects.equals(mName, aTransition.mName) && mTo == aTransition.mTo;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, System.identityHashCode(mTo));
    }

    @Override
    public String toString() {
        return "-" + (mName == null ? "e" : mName) + "-> " + mTo;
    }
}

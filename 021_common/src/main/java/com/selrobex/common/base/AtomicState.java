package com.selrobex.common.base;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A state guarded against concurrent changes: a change happens inside a transition, which one thread
 * at a time runs (other threads wait for it to end) and which may start only from given states.
 * The thread running a transition may start nested ones.
 *
 * @param <S> the type of the states, usually an enum
 */
public class AtomicState<S> {

	/**
	 * A named change of state, allowed from some states. By default it moves each allowed state to
	 * the state the builder mapped it to; subclasses override {@link #perform} to do work.
	 */
	public static class Transition<S> {
		private final String mName;

		private final Set<S> mFrom;

		private final Map<S, S> mTargets;

		/**
		 * A transition allowed from the given states; subclasses give its work in {@link #perform}
		 */
		@SafeVarargs
		public Transition(final String theName, final S... theFrom) {
			this(theName, ImmutableSet.copyOf(theFrom), ImmutableMap.of());
		}

		private Transition(final String theName, final Set<S> theFrom, final Map<S, S> theTargets) {
			mName = theName;
			mFrom = theFrom;
			mTargets = theTargets;
		}

		public String getName() {
			return mName;
		}

		/**
		 * The states the transition may start from
		 */
		public Set<S> getFrom() {
			return mFrom;
		}

		/**
		 * Do the transition from the given state and return the new state. Setting the flag cancels
		 * the transition: the state is left as it was.
		 */
		public S perform(final S theState, final AtomicBoolean theCanceled) throws Exception {
			final S aTarget = mTargets.get(theState);
			if (aTarget == null) {
				throw new IllegalStateException("Transition " + mName + " has no target from " + theState);
			}
			return aTarget;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	/**
	 * Builds a transition from pairs of states: {@code from(a).to(b).from(c).to(d).build()}
	 */
	public static final class TransitionBuilder<S> {
		private final String mName;

		private final Map<S, S> mTargets = new LinkedHashMap<>();

		private S mFrom;

		private TransitionBuilder(final String theName) {
			mName = theName;
		}

		public TransitionBuilder<S> from(final S theState) {
			mFrom = theState;
			return this;
		}

		public TransitionBuilder<S> to(final S theState) {
			if (mFrom == null) {
				throw new IllegalStateException("to() must follow from()");
			}
			mTargets.put(mFrom, theState);
			mFrom = null;
			return this;
		}

		public Transition<S> build() {
			return new Transition<>(mName, ImmutableSet.copyOf(mTargets.keySet()), ImmutableMap.copyOf(mTargets));
		}
	}

	private final List<Transition<S>> mTransitions;

	private volatile S mState;

	private Thread mOwner;

	private int mDepth;

	private final AtomicBoolean mCanceled = new AtomicBoolean();

	/**
	 * A state starting at the given one; {@link #transition} accepts only the given transitions (any
	 * if none is given)
	 */
	public AtomicState(final S theInitialState, final Collection<? extends Transition<S>> theTransitions) {
		mState = theInitialState;
		mTransitions = ImmutableList.copyOf(theTransitions);
	}

	@SafeVarargs
	public static <S> AtomicState<S> newState(final S theInitialState, final Transition<S>... theTransitions) {
		return new AtomicState<>(theInitialState, Arrays.asList(theTransitions));
	}

	public static <S> TransitionBuilder<S> newTransition(final String theName) {
		return new TransitionBuilder<>(theName);
	}

	/**
	 * The current state
	 */
	public S get() {
		return mState;
	}

	/**
	 * Set the state; outside a transition this waits for the running one to end
	 */
	public synchronized void set(final S theState) {
		awaitTurn();
		mState = theState;
	}

	/**
	 * Whether a transition is running
	 */
	public synchronized boolean isInTransition() {
		return mOwner != null;
	}

	/**
	 * Whether the last transition run (or the one running) was canceled
	 */
	public boolean isTransitionCanceled() {
		return mCanceled.get();
	}

	/**
	 * Start a transition from one of the given states, waiting for one running in another thread to
	 * end first. Must be followed by {@link #endTransition()} (in a finally block).
	 *
	 * @return the state the transition starts from
	 * @throws IllegalStateException if the state is not one of the given ones
	 */
	@SafeVarargs
	public final synchronized S beginTransitionFrom(final S... theStates) {
		awaitTurn();
		checkState(theStates);
		if (mDepth == 0) {
			mCanceled.set(false);
		}
		mOwner = Thread.currentThread();
		mDepth++;
		return mState;
	}

	/**
	 * End the transition started last by this thread
	 */
	public synchronized void endTransition() {
		if (mOwner != Thread.currentThread()) {
			throw new IllegalStateException("No transition was begun by this thread");
		}
		if (--mDepth == 0) {
			mOwner = null;
			notifyAll();
		}
	}

	/**
	 * Set the state and end the transition started last by this thread
	 */
	public synchronized void endTransition(final S theState) {
		mState = theState;
		endTransition();
	}

	/**
	 * Run the transition: it must be one of this state's (if it has any) and start from one of its
	 * states; the state becomes the one it returns, unless it is canceled.
	 *
	 * @return the state after the transition
	 */
	public S transition(final Transition<S> theTransition) throws Exception {
		if (!mTransitions.isEmpty() && !mTransitions.contains(theTransition)) {
			throw new IllegalArgumentException("Unknown transition " + theTransition);
		}
		final S aFrom = beginTransitionFrom(toArray(theTransition.getFrom()));
		try {
			final AtomicBoolean aCanceled = new AtomicBoolean();
			final S aTo = theTransition.perform(aFrom, aCanceled);
			if (aCanceled.get()) {
				mCanceled.set(true);
			}
			else {
				mState = aTo;
			}
			return mState;
		}
		finally {
			endTransition();
		}
	}

	/**
	 * Start a transition to the given state, from any state
	 */
	public synchronized void transitionTo(final S theState) {
		awaitTurn();
		mState = theState;
	}

	/**
	 * @throws IllegalStateException if the state is not one of the given ones
	 */
	@SafeVarargs
	public final void checkState(final S... theStates) {
		final S aState = mState;
		for (S aAllowed : theStates) {
			if (aAllowed == null ? aState == null : aAllowed.equals(aState)) {
				return;
			}
		}
		throw new IllegalStateException("Invalid state " + aState + ", expected one of " + Arrays.toString(theStates));
	}

	/**
	 * @throws IllegalStateException if the state is one of the given ones
	 */
	@SafeVarargs
	public final void checkStateNot(final S... theStates) {
		final S aState = mState;
		for (S aDenied : theStates) {
			if (aDenied == null ? aState == null : aDenied.equals(aState)) {
				throw new IllegalStateException("Invalid state " + aState);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private S[] toArray(final Set<S> theStates) {
		return (S[]) theStates.toArray();
	}

	/**
	 * Wait until no other thread runs a transition (the caller holds the lock)
	 */
	private void awaitTurn() {
		boolean aInterrupted = false;
		while (mOwner != null && mOwner != Thread.currentThread()) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				aInterrupted = true;
			}
		}
		if (aInterrupted) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public String toString() {
		return String.valueOf(mState);
	}
}

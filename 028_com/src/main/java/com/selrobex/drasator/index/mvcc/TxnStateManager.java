package com.selrobex.drasator.index.mvcc;

import static com.selrobex.drasator.index.mvcc.TxnStateManager.TxnState.*;

import java.util.ConcurrentModificationException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>A helper class to manage and record the currently ongoing transactional state and sequence
 * of the transactional actions (on a single transactional context).</p>
 * 
 */
final class TxnStateManager {
	/**
	 * States with the flag false (NOT_IN_TXN, IN_TXN, PREPARED) are stable. States with true mark
	 * a running action and block any new action until a finish or abort call returns to a stable
	 * state.
	 */
	enum TxnState {
		NOT_IN_TXN(false),
		BEGINNING(true),
		IN_TXN(false),
		PREPARING(true),
		PREPARED(false),
		TERMINATING_NOT_PREPARED(true),
		TERMINATING_PREPARED(true);
		
		/**
		 * Specifies whether other transactional actions must
		 * be prevented from starting.
		 */
		final boolean txnActionInProgress;
		
		private TxnState(final boolean theTxnActionInProgress) {
			txnActionInProgress = theTxnActionInProgress;
		}
	}
	
	private final AtomicReference<TxnState> state = new AtomicReference<TxnState>(TxnState.NOT_IN_TXN);

	/**
	 * @return current state
	 */
	TxnState currentState() {
		return state.get();
	}

	/**
	 * Every action start passes through here. It throws ConcurrentModificationException rather
	 * than waiting when a transient state is seen.
	 */
	private TxnState getNotInProgressState() {
		final TxnState currState = state.get();
		if (currState.txnActionInProgress) {
			throw new ConcurrentModificationException("Attempt to start a transaction action while another action is in progress: " + currState);
		}
		return currState;
	}

	//helper methods to manage state changes


	/**
	 * Marks the beginning of a transaction.
	 * @return true iff no txn was active on entry
	 */
	boolean markBeginning() {
		final TxnState currState = getNotInProgressState();
		// Beginning while already in a txn, prepared or not, is reported as false rather than an
		// error.
		if (currState == TxnState.IN_TXN || currState == PREPARED) {
			return false;
		}
		
		if (currState != NOT_IN_TXN) {
			throw new IllegalStateException("Unexpected state: " + currState);
		}
		
		// The CAS from the expected state catches another caller that changed the state after the
		// read above.
		if (!state.compareAndSet(NOT_IN_TXN, BEGINNING)) {
			// this check is just for sanity
			throw new ConcurrentModificationException("Concurrent update of the state detected");
		}
		
		return true;
	}

	/**
	 * Mark the beginning of a transaction aborted: BEGINNING &rarr; NOT_IN_TXN
	 */
	void abortBegin() {
		finishAction(TxnState.BEGINNING, NOT_IN_TXN);
	}

	/**
	 * Completed a beginning action: BEGINNING &rarr; IN_TXN
	 */
	void markActive() {
		finishAction(BEGINNING, IN_TXN);
	}

	/**
	 * Only the matching transient state can be completed; any other state raises
	 * IllegalStateException before the CAS.
	 */
	private void finishAction(final TxnState inProgressState,
	                          final TxnState newState) {
		final TxnState currState = state.get();
		if (currState != inProgressState) {
			throw new IllegalStateException("Expected " + inProgressState + ", was: " + currState);
		}
		
		if (!state.compareAndSet(inProgressState, newState)) {
			// this check is just for sanity
			throw new ConcurrentModificationException("Concurrent update of the state detected");
		}
	}

	/**
	 * Decides if a prepare operation should be performed: IN_TXN &rarr; PREPARING.
	 * @return true iff prepare tasks must be performed
	 */
	boolean markPreparing() throws IllegalStateException {
		final TxnState currState = getNotInProgressState();
		// A second prepare returns false, so prepare tasks do not run again.
		if (currState == PREPARED) {
			return false;
		}
		
		if (currState != IN_TXN) {
			throw new IllegalStateException("Cannot prepare a transaction unless it is in a transactional context (current context state = " + currState + ")");
		}
		
		if (!state.compareAndSet(IN_TXN, PREPARING)) {
			// this check is just for sanity
			throw new ConcurrentModificationException("Concurrent update of the state detected");
		}
		
		return true;
	}

	/**
	 * Advance the state after a failed PREPARING operation: PREPARING &rarr; IN_TXN
	 */
	void abortPrepare() {
		finishAction(PREPARING, IN_TXN);
	}

	/**
	 * Advance the state after a successful PREPARING operation: PREPARING &rarr; PREPARED
	 */
	void markPrepared() {
		finishAction(PREPARING, PREPARED);
	}

	/**
	 * Advance the state starting a terminating rollback process: IN_TXN &rarr; TERMINATING_NOT_PREPARED
	 * OR PREPARED &rarr; TERMINATING_PREPARED
	 */
	void markRollingBack() throws IllegalStateException {
		final TxnState currState = getNotInProgressState();
		if (currState != IN_TXN && currState != PREPARED) {
			throw new IllegalStateException("Unexpected state: " + currState);
		}
		
		// Rollback records whether the txn was prepared, so abortTerminate can restore exactly
		// PREPARED or IN_TXN.
		final TxnState terminatingState = currState == PREPARED ? TxnState.TERMINATING_PREPARED : TxnState.TERMINATING_NOT_PREPARED;
		if (!state.compareAndSet(currState, terminatingState)) {
			// this check is just for sanity
			throw new ConcurrentModificationException("Concurrent update of the state detected");
		}
	}

	/**
	 * Advance the state starting a terminating commit process: PREPARED &rarr; TERMINATING_PREPARED
	 */
	void markCommitting() throws IllegalStateException {
		// Commit requires PREPARED; markPreparing and markPrepared must have run first.
		final TxnState currState = getNotInProgressState();
		if (currState != PREPARED) {
			throw new IllegalStateException("Unexpected state: " + currState);
		}

		if (!state.compareAndSet(PREPARED, TERMINATING_PREPARED)) {
			// this check is just for sanity
			throw new ConcurrentModificationException("Concurrent update of the state detected");
		}
	}

	/**
	 * Advance the state after a failed termination operation:
	 * TERMINATING_NOT_PREPARED &rarr; IN_TXN OR TERMINATING_PREPARED &rarr; PREPARED
	 */
	void abortTerminate() {
		final TxnState currState = state.get();
		if (currState != TERMINATING_NOT_PREPARED && currState != TERMINATING_PREPARED) {
			throw new IllegalStateException("Expected a terminating state, was: " + currState);
		}
		final TxnState prevState = currState == TERMINATING_PREPARED ? PREPARED : IN_TXN;
		finishAction(currState, prevState);
	}

	/**
	 * Advance the state after a successful termination operation:
	 * TERMINATING_* &rarr; NOT_IN_TXN
	 */
	void markTerminated() {
		final TxnState currState = state.get();
		if (currState != TERMINATING_NOT_PREPARED && currState != TERMINATING_PREPARED) {
			throw new IllegalStateException("Expected a terminating state, was: " + currState);
		}

		finishAction(currState, NOT_IN_TXN);
	}

	/**
	 * From NOT_IN_TXN the CAS keeps the same value. From IN_TXN or PREPARED it enters a
	 * terminating state that markClosed then finishes.
	 */
	void markClosing() {
		final TxnState nextState;
		final TxnState currState = getNotInProgressState();
		if (currState == IN_TXN) {
			nextState = TERMINATING_NOT_PREPARED;
		} else if (currState == PREPARED) {
			nextState = TERMINATING_PREPARED;
		} else {
			nextState = NOT_IN_TXN;
		}
		if (!state.compareAndSet(currState, nextState)) {
			// this check is just for sanity
			throw new ConcurrentModificationException("Concurrent update of the state detected");
		}
	}

	/**
	 * Does nothing if closing started outside a txn. In any state other than a terminating one,
	 * markTerminated throws.
	 */
	void markClosed() {
		if (state.get() != TxnState.NOT_IN_TXN) {
			markTerminated();
		}
	}

	/**
	 * PREPARING counts as in a txn, but BEGINNING and both terminating states do not.
	 */
	public boolean isInTransaction() {
		final TxnState aTxnState = state.get();
		switch(aTxnState) {
			case IN_TXN:
			case PREPARING:
			case PREPARED:
				return true;
			default:
				return false;
		}
	}

	@Override
	public String toString() {
		return state.get().toString();
	}
}

package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Posted when the transaction starts to commit or to roll back, before the resources are asked to.
 */
public final class TransactionStartEvent extends TransactionEvent {
	/**
	 * What the transaction has started.
	 */
	public enum Phase {
		COMMIT, ROLLBACK
	}

	private final Phase mPhase;

	private TransactionStartEvent(final Transaction theTransaction, final Phase thePhase) {
		super(theTransaction);
		mPhase = thePhase;
	}

	public static TransactionStartEvent commitStarted(final Transaction theTransaction) {
		return new TransactionStartEvent(theTransaction, Phase.COMMIT);
	}

	public static TransactionStartEvent rollbackStart(final Transaction theTransaction) {
		return new TransactionStartEvent(theTransaction, Phase.ROLLBACK);
	}

	public Phase getPhase() {
		return mPhase;
	}

	public boolean isCommit() {
		return mPhase == Phase.COMMIT;
	}
}

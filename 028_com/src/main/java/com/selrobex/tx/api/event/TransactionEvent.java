package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Base of the events a {@link Transaction} posts to the listeners registered on it.
 */
public abstract class TransactionEvent {
	private final Transaction mTransaction;

	protected TransactionEvent(final Transaction theTransaction) {
		mTransaction = theTransaction;
	}

	/**
	 * @return the transaction that posted the event
	 */
	public Transaction getTransaction() {
		return mTransaction;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + mTransaction.getId() + "]";
	}
}

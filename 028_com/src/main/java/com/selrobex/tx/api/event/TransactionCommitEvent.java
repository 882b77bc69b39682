package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Posted when the transaction has committed.
 */
public final class TransactionCommitEvent extends TransactionEvent {
	public TransactionCommitEvent(final Transaction theTransaction) {
		super(theTransaction);
	}
}

package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Posted when the transaction has rolled back.
 */
public final class TransactionRollbackEvent extends TransactionEvent {
	public TransactionRollbackEvent(final Transaction theTransaction) {
		super(theTransaction);
	}
}

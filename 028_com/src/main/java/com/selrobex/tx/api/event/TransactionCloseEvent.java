package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Posted when the transaction is closed.
 */
public final class TransactionCloseEvent extends TransactionEvent {
	public TransactionCloseEvent(final Transaction theTransaction) {
		super(theTransaction);
	}
}

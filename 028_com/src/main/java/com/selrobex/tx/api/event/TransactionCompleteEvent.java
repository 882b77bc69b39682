package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Posted when the transaction is complete, committed or rolled back.
 */
public final class TransactionCompleteEvent extends TransactionEvent {
	public TransactionCompleteEvent(final Transaction theTransaction) {
		super(theTransaction);
	}
}

package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Posted when the transaction has begun.
 */
public final class TransactionBeginEvent extends TransactionEvent {
	public TransactionBeginEvent(final Transaction theTransaction) {
		super(theTransaction);
	}
}

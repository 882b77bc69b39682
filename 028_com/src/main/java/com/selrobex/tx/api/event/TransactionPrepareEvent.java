package com.selrobex.tx.api.event;

import com.selrobex.tx.api.Transaction;

/**
 * Posted when every joined resource has prepared.
 */
public final class TransactionPrepareEvent extends TransactionEvent {
	public TransactionPrepareEvent(final Transaction theTransaction) {
		super(theTransaction);
	}
}

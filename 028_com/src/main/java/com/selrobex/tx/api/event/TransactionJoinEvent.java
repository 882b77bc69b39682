/*
 * Event for a resource transaction joining a transaction. The TransactionEvent base keeps the
 * transaction, and this class adds the joining resource transaction, which is set once and
 * returned as is by its getter.
 */
package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.Transaction;

/**
 * Posted when a resource transaction joins the transaction.
 */
public final class TransactionJoinEvent extends TransactionEvent {
	private final ResourceTransaction mResourceTransaction;

	public TransactionJoinEvent(final Transaction theTransaction, final ResourceTransaction theResourceTransaction) {
		super(theTransaction);
		mResourceTransaction = theResourceTransaction;
	}

	public ResourceTransaction getResourceTransaction() {
		return mResourceTransaction;
	}
}

package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;

/**
 * Posted when a joined resource transaction logs data; forwards the resource's data event to the
 * listeners of the transaction.
 */
public final class TransactionDataEvent extends TransactionEvent {
	private final ResourceTransaction mSource;
	private final TransactionData mData;

	public TransactionDataEvent(final Transaction theTransaction, final ResourceTransaction theSource, final TransactionData theData) {
		super(theTransaction);
		mSource = theSource;
		mData = theData;
	}

	/**
	 * @return the resource transaction that logged the data
	 */
	public ResourceTransaction getSource() {
		return mSource;
	}

	public TransactionData getData() {
		return mData;
	}
}

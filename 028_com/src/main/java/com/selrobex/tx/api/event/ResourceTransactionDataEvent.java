package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;
import com.selrobex.tx.api.TransactionData;

/**
 * Posted by a resource transaction when it appends data to the transaction log.
 */
public final class ResourceTransactionDataEvent extends ResourceTransactionEvent {
	private final TransactionData mData;

	public ResourceTransactionDataEvent(final ResourceTransaction theSource, final TransactionData theData) {
		super(theSource);
		mData = theData;
	}

	public TransactionData getData() {
		return mData;
	}
}

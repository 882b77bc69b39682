package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;

/**
 * Base of the events a {@link ResourceTransaction} posts to the listeners registered on it.
 */
public abstract class ResourceTransactionEvent {
	private final ResourceTransaction mSource;

	protected ResourceTransactionEvent(final ResourceTransaction theSource) {
		mSource = theSource;
	}

	/**
	 * @return the resource transaction that posted the event
	 */
	public ResourceTransaction getSource() {
		return mSource;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + mSource.getId() + "]";
	}
}

package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;

/**
 * Posted by a resource transaction on close.
 */
public final class ResourceTransactionCloseEvent extends ResourceTransactionEvent {
	public ResourceTransactionCloseEvent(final ResourceTransaction theSource) {
		super(theSource);
	}
}

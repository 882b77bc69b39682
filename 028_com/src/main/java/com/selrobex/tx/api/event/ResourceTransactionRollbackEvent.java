package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;

/**
 * Posted by a resource transaction on rollback.
 */
public final class ResourceTransactionRollbackEvent extends ResourceTransactionEvent {
	public ResourceTransactionRollbackEvent(final ResourceTransaction theSource) {
		super(theSource);
	}
}

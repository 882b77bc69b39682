package com.selrobex.tx.api.event;

import com.selrobex.tx.api.ResourceTransaction;

/**
 * Posted by a resource transaction on commit.
 */
public final class ResourceTransactionCommitEvent extends ResourceTransactionEvent {
	public ResourceTransactionCommitEvent(final ResourceTransaction theSource) {
		super(theSource);
	}
}

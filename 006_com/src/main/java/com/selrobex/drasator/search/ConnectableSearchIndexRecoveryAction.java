/*
 * Replays a logged change during recovery by passing the logged TransactionData unchanged to the
 * reindex of the connection's transaction. The resource must be a ConnectableSearchConnectionImpl,
 * otherwise an IllegalArgumentException is raised; any failure while replaying is wrapped in a
 * ResourceTransactionException.
 */
package com.selrobex.drasator.search;

import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.google.common.base.Preconditions;

final class ConnectableSearchIndexRecoveryAction implements DefaultRecoveryContext.RecoveryAction {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
		Preconditions.checkArgument(theResource instanceof ConnectableSearchConnectionImpl);

		final ConnectableSearchConnectionImpl aTransactional = (ConnectableSearchConnectionImpl) theResource;

		try {
			aTransactional.transaction().reindex(theData);
		}
		catch (Exception e) {
			throw new ResourceTransactionException("Unable to replay change.", e);
		}
	}
}

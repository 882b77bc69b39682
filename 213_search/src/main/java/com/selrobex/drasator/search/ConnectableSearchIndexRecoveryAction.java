/*
 * Replays one logged search index change during recovery by handing its transaction data to the
 * reindex of the connection's transaction.
 */
package com.selrobex.drasator.search;

import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.google.common.base.Preconditions;

/**
 * <p>A recovery action for a single {@link ConnectableSearchIndex}.</p>
 *
 */
final class ConnectableSearchIndexRecoveryAction implements DefaultRecoveryContext.RecoveryAction {

	@Override
	public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
		// A resource of any other type fails with IllegalArgumentException before anything is
		// replayed.
		Preconditions.checkArgument(theResource instanceof ConnectableSearchConnectionImpl);

		ConnectableSearchConnectionImpl aTransactional = (ConnectableSearchConnectionImpl) theResource;

		try {
			aTransactional.transaction().reindex(theData);
		}
		catch (Exception e) {
			// Any replay failure, checked or not, is reported as a ResourceTransactionException.
			throw new ResourceTransactionException("Unable to replay change.", e);
		}
	}
}

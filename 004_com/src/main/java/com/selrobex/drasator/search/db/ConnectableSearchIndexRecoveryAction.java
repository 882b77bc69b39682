/*
 * Replays one logged change during recovery by applying it through the search connection's
 * transaction, wrapping any failure in ResourceTransactionException.
 */
package com.selrobex.drasator.search.db;

import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.google.common.base.Preconditions;

/**
 * Recovery action that replays a logged change against a search index connection.
 */
final class ConnectableSearchIndexRecoveryAction implements DefaultRecoveryContext.RecoveryAction {
    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(final Transactional theResource, final TransactionData theTxnData) throws ResourceTransactionException {
        // A null or other resource type fails here with IllegalArgumentException, so the cast
        // below cannot fail.
        Preconditions.checkArgument(theResource instanceof ConnectableSearchConnectionImpl);
        final ConnectableSearchConnectionImpl conn = (ConnectableSearchConnectionImpl) theResource;
        try {
            conn.transaction().applyChange(theTxnData);
        }
        catch (Exception e) {
            // Any exception, checked or unchecked, is wrapped, keeping the cause, so callers see
            // only the declared recovery failure type.
            throw new ResourceTransactionException("Unable to replay change.", e);
        }
    }
}

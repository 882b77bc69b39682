/*
 * Replays a logged index change during transaction recovery by applying it unchanged to a
 * read-write index connection, after checking that the resource is such a connection and that the
 * data is non-null and carries a Change.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Change;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.google.common.base.Preconditions;

public final class ConnectableIndexRecoveryAction implements DefaultRecoveryContext.RecoveryAction {

    @Override
    public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
        Preconditions.checkArgument(theResource instanceof ConnectableIndexRWConnection);
        Preconditions.checkNotNull(theData);
        Preconditions.checkArgument(theData.getData() instanceof Change);

        final ConnectableIndexRWConnection connection = (ConnectableIndexRWConnection) theResource;
        try {
            // The data is applied exactly as logged, with no inversion.
            connection.apply(theData);
        }
        catch (Exception e) {
            // Any failure is rethrown as ResourceTransactionException; the original exception is kept as its cause.
            final ResourceTransactionException rte = new ResourceTransactionException(e.getMessage());
            rte.initCause(e);
            throw rte;
        }
    }
}

/*
 * Replays one logged index change against a connection during recovery. It checks that the
 * resource is a ConnectableIndexRWConnection and that the data is a Change, then switches on the
 * IndexChange type to call add, remove, clearAll or clearContext. Any failure during replay,
 * including a missing active transaction reported by the connection, is rethrown as a
 * ResourceTransactionException.
 */
package com.selrobex.drasator.db.index;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;

/**
 * RecoveryAction used during a single database recovery that replays all index-related transactions.
 */
public final class ConnectableIndexRecoveryAction implements DefaultRecoveryContext.RecoveryAction {
    @Override
    @SuppressWarnings("unchecked")
    public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
        // These argument checks throw before anything is replayed, so a wrong resource or payload
        // never reaches the index.
        checkArgument(theResource instanceof ConnectableIndexRWConnection);
        checkNotNull(theData);
        checkArgument(theData.getData() instanceof Change);

        ConnectableIndexRWConnection aTransactional = (ConnectableIndexRWConnection) theResource;

        Object aData = theData.getData();

        Change<IndexChange, ? extends com.selrobex.common.rdf.StatementSource> aChange = (Change<IndexChange, StatementSource>) aData;

        try {
            switch (aChange.getChangeType()) {
                case Add:
                    aTransactional.add(aChange.getChange());
                    break;
                case Remove:
                    aTransactional.remove(aChange.getChange());
                    break;
                case ClearAll:
                    aTransactional.clearAll();
                    break;
                case ClearContext:
                    // The context to clear is read from the logged statement source, not stored as
                    // a separate field of the change.
                    aTransactional.clearContext(aChange.getChange().getContext());
                    break;
            }
        }
        catch (Exception e) {
            // Wrapping every exception here gives the recovery framework one exception type to
            // handle.
            throw new ResourceTransactionException("Unable to replay change.", e);
        }
    }
}

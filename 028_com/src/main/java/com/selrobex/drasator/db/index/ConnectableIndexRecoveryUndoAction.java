/*
 * Undoes one logged index change during recovery by applying its inverse to a read-write index
 * connection. An added source is removed, and for a removal or either kind of clear the logged
 * source is added back.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.google.common.base.Preconditions;

public final class ConnectableIndexRecoveryUndoAction implements DefaultRecoveryContext.RecoveryAction {

    @Override
    public void execute(Transactional theResource, TransactionData theData) throws ResourceTransactionException {
        Preconditions.checkArgument(theResource instanceof ConnectableIndexRWConnection);

        ConnectableIndexRWConnection aTransactional = (ConnectableIndexRWConnection) theResource;

        @SuppressWarnings("unchecked")
        Change<IndexChange, ?> aChange = (Change) theData.getData();

        try {
            switch (aChange.getChangeType()) {
                case Add:
                    aTransactional.remove((StatementSource) aChange.getChange());
                    break;
                case Remove:
                case ClearAll:
                case ClearContext:
                    // Undoing a clear re-adds only what the logged source carries, so the restore
                    // is as complete as that source.
                    aTransactional.add((StatementSource) aChange.getChange());
                    break;
            }
        } catch (Exception e) {
            throw new ResourceTransactionException("Unable to replay change.", e);
        }
    }
}

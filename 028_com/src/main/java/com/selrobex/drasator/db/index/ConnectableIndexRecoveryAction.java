/*
 * Replays one logged index change during recovery. execute checks that the resource is a
 * read-write index connection and that the transaction data carries a Change, then makes the
 * matching add, remove, clear-all or clear-context call on that connection. Failures from the
 * connection are rethrown as ResourceTransactionException.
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

public final class ConnectableIndexRecoveryAction implements DefaultRecoveryContext.RecoveryAction {
    @Override
    public void execute(Transactional theResource, TransactionData theData) throws ResourceTransactionException {
        // These checks run before the try block. A wrong resource type, null data or a non-Change
        // payload therefore fails with Guava's IllegalArgumentException or NullPointerException
        // rather than ResourceTransactionException.
        Preconditions.checkArgument(theResource instanceof ConnectableIndexRWConnection);
        Preconditions.checkNotNull(theData);
        Preconditions.checkArgument(theData.getData() instanceof Change);

        ConnectableIndexRWConnection aTransactional = (ConnectableIndexRWConnection) theResource;
        @SuppressWarnings("unchecked")
        Change<IndexChange, ?> aChange = (Change) theData.getData();

        try {
            switch (aChange.getChangeType()) {
                case Add:
                    aTransactional.add((StatementSource) aChange.getChange());
                    break;
                case Remove:
                    aTransactional.remove((StatementSource) aChange.getChange());
                    break;
                case ClearAll:
                    aTransactional.clearAll();
                    break;
                case ClearContext:
                    // Replaying a clear-context change uses only the context of the logged source
                    // and ignores its statements.
                    aTransactional.clearContext(((StatementSource) aChange.getChange()).getContext());
                    break;
            }
        } catch (Exception e) {
            throw new ResourceTransactionException("Unable to replay change.", e);
        }
    }
}

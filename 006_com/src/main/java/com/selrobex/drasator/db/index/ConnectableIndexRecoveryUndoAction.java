/*
 * Reverses one logged index change during recovery by applying its opposite. An Add is undone by
 * removing the logged statements. Remove, ClearAll and ClearContext are undone by adding the
 * logged statements back. Any failure while undoing is rethrown as a ResourceTransactionException.
 */
package com.selrobex.drasator.db.index;

import static com.google.common.base.Preconditions.checkArgument;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;

/**
 * RecoveryAction used during a single database recovery that undoes index-related transaction changes.
 */
public final class ConnectableIndexRecoveryUndoAction implements DefaultRecoveryContext.RecoveryAction {
    @Override
    @SuppressWarnings("unchecked")
    public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
        checkArgument(theResource instanceof ConnectableIndexRWConnection);

        ConnectableIndexRWConnection aTransactional = (ConnectableIndexRWConnection) theResource;

        Object aData = theData.getData();

        Change<IndexChange, ? extends com.selrobex.common.rdf.StatementSource> aChange = (Change<IndexChange, StatementSource>) aData;

        try {
            switch (aChange.getChangeType()) {
                case Add:
                    aTransactional.remove(aChange.getChange());
                    break;
                case Remove:
                // These cases fall through to the same add, because each logged source holds the
                // statements that left the index. For the two clear cases, those statements were
                // read from the index just before clearing.
                case ClearAll:
                case ClearContext:
                    aTransactional.add(aChange.getChange());
                    break;
            }
        }
        catch (Exception e) {
            throw new ResourceTransactionException("Unable to replay change.", e);
        }
    }
}

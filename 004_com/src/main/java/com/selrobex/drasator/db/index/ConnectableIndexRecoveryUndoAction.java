/*
 * Reverses a logged index change during transaction recovery: it reads the Change from the
 * transaction data, flips its type and applies the inverse to the read-write index connection.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.google.common.base.Preconditions;

public final class ConnectableIndexRecoveryUndoAction implements DefaultRecoveryContext.RecoveryAction {

    @Override
    public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
        Preconditions.checkArgument(theResource instanceof ConnectableIndexRWConnection);

        final ConnectableIndexRWConnection connection = (ConnectableIndexRWConnection) theResource;

        //noinspection unchecked
        final Change<IndexChange, StatementSource> change = (Change<IndexChange, StatementSource>) theData.getData();

        // Add becomes Remove, and any other type becomes Add.
        final IndexChange undoAction = (change.getChangeType() == IndexChange.Add) ? IndexChange.Remove : IndexChange.Add;

        try {
            // The inverse is repackaged as fresh RDF-format transaction data around the same
            // statements.
            connection.apply(TransactionData.create(TxFormats.RDF.Format, Change.of(undoAction, change.getChange())));
        }
        catch (Exception e) {
            // Any failure is wrapped with the original exception as its cause.
            throw new ResourceTransactionException("Unable to replay change.", e);
        }
    }
}

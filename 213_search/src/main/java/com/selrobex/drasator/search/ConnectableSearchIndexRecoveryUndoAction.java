/*
 * Undoes one logged search index change during recovery. It builds the inverse change over the
 * same statement source and replays it through the connection's transaction, as the forward
 * recovery action does.
 */
package com.selrobex.drasator.search;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.google.common.base.Preconditions;

/**
 * <p>A recovery action for a single {@link com.selrobex.drasator.search.ConnectableSearchIndex}.</p>
 *
 */
final class ConnectableSearchIndexRecoveryUndoAction implements DefaultRecoveryContext.RecoveryAction {

	@Override
	public void execute(Transactional theResource, TransactionData theData) throws ResourceTransactionException {
		Preconditions.checkArgument(theResource instanceof ConnectableSearchConnectionImpl);

		ConnectableSearchConnectionImpl aTransactional = (ConnectableSearchConnectionImpl) theResource;

		try {
			TransactionData aData;

			// If the change type is not an IndexChange, this cast throws inside the try and is
			// reported as a ResourceTransactionException.
			IndexChange aChange = (IndexChange) theData.getData().getChangeType();

			switch(aChange) {
				case Add:
					// the undo of an add is a remove
					aData = TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Remove, (StatementSource) theData.getData().getChange()));
					break;
				// ClearContext and ClearAll are undone by re-adding only the statements carried in
				// the logged change, not whatever else the clear removed.
				case Remove:
				case ClearContext:
				case ClearAll:
					// the undo of a removal is an addition
					aData = TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, (StatementSource) theData.getData().getChange()));
					break;
				default:
					// Any other change type leaves aData null, and that null is still passed to
					// reindex.
					aData = null;
			}

			aTransactional.transaction().reindex(aData);
		}
		catch (Exception e) {
			throw new ResourceTransactionException("Unable to replay change.", e);
		}
	}
}

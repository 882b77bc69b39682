/*
 * Reverses a logged search-index change during transaction recovery: it reads the recorded change
 * from the transaction data, builds the inverse add or remove over the same statements, and
 * applies it through the connection's transaction.
 */
package com.selrobex.drasator.search.db;

import com.selrobex.common.base.Change;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.db.tx.IndexChange;
import com.selrobex.drasator.db.tx.TxFormats;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;
import com.google.common.base.Preconditions;

final class ConnectableSearchIndexRecoveryUndoAction implements DefaultRecoveryContext.RecoveryAction {
	@Override
	public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
		// Resource type is checked before the try block, so a wrong resource surfaces as
		// IllegalArgumentException rather than being wrapped.
		Preconditions.checkArgument(theResource instanceof ConnectableSearchConnectionImpl);

		ConnectableSearchConnectionImpl aTransactional = (ConnectableSearchConnectionImpl) theResource;

		try {
			// The payload must be a Change whose type is an IndexChange; failed casts are caught
			// below.
			Change aChange = (Change) theData.getData();

			final IndexChange aType = (IndexChange) aChange.getChangeType();

			TransactionData aData = null;

			switch (aType) {
				case Add:
					// undo an add by removing the same statements
					aData = TransactionData.create(TxFormats.RDF.Format,
					                               Change.of(IndexChange.Remove, (StatementSource) aChange.getChange()));
					break;
				// Both clear variants are undone like a removal, re-adding whatever statements the
				// logged change carried.
				case ClearAll:
				case ClearContext:
				case Remove:
					// undo a removal by adding the same statements back
					aData = TransactionData.create(TxFormats.RDF.Format,
					                               Change.of(IndexChange.Add, (StatementSource) aChange.getChange()));
					break;
			}

			aTransactional.transaction().applyChange(aData);
		}
		catch (Exception e) {
			// Any failure, including casts and the apply itself, is rethrown with its cause
			// attached.
			throw new ResourceTransactionException("Unable to replay change.", e);
		}
	}
}

/*
 * Undoes a logged change during recovery by building its inverse and replaying that inverse
 * through the connection's transaction. An Add is undone as a Remove of the same statements, while
 * Remove, ClearAll and ClearContext are undone by adding back the statements the change carries. A
 * non-connection resource raises an IllegalArgumentException.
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

final class ConnectableSearchIndexRecoveryUndoAction implements DefaultRecoveryContext.RecoveryAction {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
		Preconditions.checkArgument(theResource instanceof ConnectableSearchConnectionImpl);

		final ConnectableSearchConnectionImpl aTransactional = (ConnectableSearchConnectionImpl) theResource;

		try {
			final TransactionData aData;
			// The logged data must be a Change whose type is an IndexChange; a ClassCastException
			// here is caught below and rethrown as a ResourceTransactionException.
			IndexChange aChange = (IndexChange) ((Change) theData.getData()).getChangeType();

			// For example, a logged Add of statements S becomes Change.of(Remove, S) in the RDF
			// format, so replaying it deletes the documents for S.
			switch (aChange) {
				case Add:
					aData = TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Remove, (StatementSource) ((Change)theData.getData()).getChange()));
					break;
				case Remove:
				case ClearAll:
				case ClearContext:
					aData = TransactionData.create(TxFormats.RDF.Format, Change.of(IndexChange.Add, (StatementSource) ((Change)theData.getData()).getChange()));
					break;
				default:
					aData = null;
			}

			aTransactional.transaction().reindex(aData);
		}
		catch (Exception e) {
			throw new ResourceTransactionException("Unable to replay change.", e);
		}
	}
}

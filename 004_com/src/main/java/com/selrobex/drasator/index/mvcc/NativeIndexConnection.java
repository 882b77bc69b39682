/*
 * Connects callers to a NativeIndex. Snapshots are delegated to the index's own factory, and
 * writers may be opened only inside a transaction. Each writer is capped by the index's size
 * limit.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.SimpleIndexState;
import com.selrobex.drasator.index.IndexException;
import com.google.common.base.Preconditions;

/**
 * An index connection for the "native" storage implementation
 */
public class NativeIndexConnection extends MvccIndexConnection<NativeIndex> {

    NativeIndexConnection(final NativeIndex theIndex, final TransactionOracle theTxnOracle) {
        super(theIndex, theTxnOracle);
    }

    @Override
    protected MvccIndexData snapshotIndexData(final Txn theTxn) throws IndexException {
        return getIndex().newIndexData(theTxn);
    }

    @Override
    protected MvccIndexWriter createWriter(final SimpleIndexState idxState) {
        // Opening a writer outside a transaction throws IllegalStateException.
        Preconditions.checkState(isInTransaction(), "Cannot open a writer if connection is not in a transaction!");
        return new NativeIndexWriter(this, idxState, this.mIndex.getIndexLimit().getSizeLimit());
    }

}

/*
 * Connects the generic MVCC connection logic to NativeIndex: snapshots come from the index's
 * newIndexData, and writers are NativeIndexWriter instances bound to this connection.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.SimpleIndexState;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.Quad;
import com.google.common.base.Preconditions;

public class NativeIndexConnection extends MvccIndexConnection<NativeIndex> {
  NativeIndexConnection(NativeIndex theIndex, TransactionOracle theTxnOracle, IsolationLevel readLevel,
                        CancellationManager theCancellationManager) {
    super(theIndex, theTxnOracle, readLevel, theCancellationManager);
  }

  @Override
  protected MvccIndexData snapshotIndexData(Txn theTxn) throws IndexException {
    return getIndex().newIndexData(theTxn);
  }

  @Override
  protected MvccIndexWriter createWriter(SimpleIndexState idxState, IndexListener<Quad> idxListener) {
    // A writer is only built inside a transaction; otherwise checkState throws
    // IllegalStateException. The index's size limit and name are passed to the writer.
    Preconditions.checkState(isInTransaction(), "Cannot open a writer if connection is not in a transaction!");
    return new NativeIndexWriter(this, idxState, mIndex.getIndexLimit().getSizeLimit(), getIndex().getName(), mCancellationManager, idxListener);
  }
}

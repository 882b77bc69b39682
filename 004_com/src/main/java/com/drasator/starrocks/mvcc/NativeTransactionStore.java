/*
 * Java front for a transaction store held on the native side, reached through the handle given to
 * the constructor and kept as nativeAddress. New transactions are recorded with their begin
 * timestamp, the isolation level's native ordinal and the writable flag. Commit and rollback later
 * identify the same transaction by that begin timestamp. Subclasses supply the lookup side, and
 * disposeInternal releases the native store.
 */
package com.drasator.starrocks.mvcc;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

public abstract class NativeTransactionStore extends ThreadSafeNativeObject implements
    MutableTransactionStore {


  public NativeTransactionStore(final long nativeTransactionStoreHandle) {
    super(nativeTransactionStoreHandle);
  }

  @Override
  protected void disposeInternal() {
    dispose(nativeAddress);
  }

  @Override
  public Txn recordNewTxn(final long txnId, final IsolationLevel isolationLevel,
                          final boolean isWritable) throws IOException {
    // The id becomes the begin timestamp, so lookups that compare the two still match; the commit
    // timestamp starts at -1 and the state at ACTIVE.
    final Txn txn = new TxnImpl(txnId, -1, isolationLevel, Txn.State.ACTIVE, isWritable);
    this.recordNewTxn(txn);
    return txn;
  }

  @Override
  public void recordNewTxn(final Txn newTxn) throws IOException {
    // The native side takes the begin timestamp here, and commit and rollback pass txnId in the
    // same startTimestamp slot, so the id and the begin timestamp must stay equal. The writable
    // flag is the transaction's.
    recordNewTransaction(nativeAddress, newTxn.beginTimestamp(),
        newTxn.isolationLevel().nativeOrdinal(), newTxn.isWritable());
  }

  @Override
  public void commit(final Txn theTxn, final long commitTimestamp) throws IOException {
    // The native store finds the transaction by its begin timestamp; the Txn object passed in is
    // not updated here.
    commit(nativeAddress, theTxn.beginTimestamp(), commitTimestamp);
  }

  @Override
  public void rollback(final Txn theTxn) throws IOException {
    rollback(nativeAddress, theTxn.beginTimestamp());
  }

  private native void dispose(final long nativeHandle);

  private native void recordNewTransaction(final long storeHandle, final long startTimestamp,
      final int isolationLevel, final boolean isWritable) throws IOException;

  private native void rollback(final long storeHandle, final long startTimestamp) throws IOException;

  private native void commit(final long storeHandle, final long startTimestamp,
      final long commitTimestamp) throws IOException;
}

package com.drasator.starrocks.mvcc;

import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;

import java.io.IOException;
import java.util.Optional;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DirectTransactionStore extends NativeTransactionStore {

  public DirectTransactionStore(final long nativeTxnStoreHandle) {
    super(nativeTxnStoreHandle);
  }

  /**
   * The 32-byte buffer matches the layout above (8+8+4+4+8). The native call fills it in native
   * byte order, so the reads must keep the same field order and widths.
   */
  @Override
  public Txn getTransaction(final long txnId) throws IOException {
    return getIfPresent(txnId).orElseThrow(() -> new IOException("Unknown transaction: " + txnId));
  }

  /**
   * The native side leaves the buffer zeroed for a transaction it does not know, so a begin timestamp other than the
   * id (the two are equal for every recorded transaction) means there is none.
   */
  @Override
  public Optional<Txn> getIfPresent(final long txnId) throws IOException {
    // layout: begin ts (8), commit ts (8), isolation level (4), state (4), writable flag (8)
    final ByteBuffer tptr = ByteBuffers.allocateDirect(32, ByteOrder.nativeOrder());
    try {
      getTransaction(nativeAddress, txnId, tptr);
      final long beginTs = tptr.getLong();
      if (beginTs != txnId) {
        return Optional.empty();
      }
      final long commitTs = tptr.getLong();
      final IsolationLevel isoLevel = IsolationLevel.fromNativeOrdinal(tptr.getInt());
      final Txn.State state = Txn.State.fromNativeOrdinal(tptr.getInt());
      final boolean writable = (tptr.getLong() != 0);
      return Optional.of(new TxnImpl(beginTs, commitTs, isoLevel, state, writable));
    } finally {
      // The buffer is freed on both the return and the exception path, because it is allocated
      // outside the Java heap.
      ByteBuffers.freeDirectByteBuffer(tptr);
    }
  }

  private native void getTransaction(final long storeAddress, long startTimestamp, ByteBuffer tptr) throws IOException;
}

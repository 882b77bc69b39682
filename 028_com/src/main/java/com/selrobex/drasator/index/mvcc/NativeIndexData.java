/*
 * Gives a view of one NativeDatabase as of a transaction, building ternary, binary, unary and
 * context index views on demand. Each builder maps the generic IndexOrder to its native order and
 * returns null when the database does not store that order. The context view comes either from the
 * database's own context index or, when the strategy lacks the C order, from the SPO ternary
 * index. The shared single-context cache is passed to every context view and to every snapshot
 * made by asOfTransaction.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.ManagesCache;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Preconditions;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;

public class NativeIndexData extends SnapshotIndexData<TernaryIndex, BinaryIndex, UnaryIndex, ContextIndex> implements ManagesCache {
  private final CancellationManager mCancellationManager;

  private volatile NativeDatabase mNativeDatabase;
  private final MvccValueCache<Long> mSingleContextCache;

  NativeIndexData(final Txn theTxn,
                  final NativeDatabase theNativeDatabase,
                  final MvccValueCache<Long> theSingleContextCache,
                  final Metadata theOptions,
                  final CancellationManager theCancellationManager) {
    super(theTxn, theOptions);
    this.mCancellationManager = theCancellationManager;
    // The null check runs after the superclass constructor, so a null database fails here with a
    // message before any field of this class is used.
    Preconditions.checkNotNull(theNativeDatabase, "Cannot pass a null database!");
    this.mNativeDatabase = theNativeDatabase;
    this.mSingleContextCache = theSingleContextCache;
  }

  @Override
  protected MvccIndexData asOfTransaction(final Txn theTxn) {
    // The new snapshot reuses the same database handle, cache and options, changing only the
    // transaction.
    return new NativeIndexData(theTxn, mNativeDatabase, mSingleContextCache, getOptions(), mCancellationManager);
  }

  @Override
  protected TernaryIndex createTernaryIndex(final Txn theTxn,
                                            final IndexOrder theOrder) {
    final TernaryOrder to = NativeOrders.nativeTernaryOrder(theOrder);
    // A null result means this database does not hold the requested order.
    if (mNativeDatabase.ternaryOrders().contains(to)) {
      final com.drasator.starrocks.index.NativeIndex<Quad> backingIdx = mNativeDatabase.ternaryIndex(to);
      return new NativeTernaryIndex(theTxn, backingIdx, theOrder, to, mNativeDatabase.name(), mCancellationManager);
    }
    return null;
  }

  @Override
  protected BinaryIndex createBinaryIndex(final Txn theTxn,
                                          final IndexOrder theOrder) {
    final BinaryOrder to = NativeOrders.nativeBinaryOrder(theOrder);
    if (mNativeDatabase.binaryOrders().contains(to)) {
      return new NativeBinaryIndex(theTxn, mNativeDatabase.binaryIndex(to), theOrder, to, mNativeDatabase.name(), mCancellationManager);
    }
    return null;
  }

  @Override
  protected UnaryIndex createUnaryIndex(final Txn theTxn,
                                        final IndexOrder theOrder) {
    final UnaryOrder to = NativeOrders.nativeUnaryOrder(theOrder);
    if (mNativeDatabase.unaryOrders().contains(to)) {
      return new NativeUnaryIndex(theTxn, mNativeDatabase.unaryIndex(to), theOrder, to, mNativeDatabase.name(), mCancellationManager);
    }
    return null;
  }

  @Override
  protected ContextIndex createContextIndex(final Txn theTxn) {
    // if we aren't storing context information, then we return ternary backed index
    if (!getIndexStrategy().contains(IndexOrder.C)) {
      // Relies on the SPO ternary view being a NativeTernaryIndex and shares the single-context
      // cache with it.
      return new NativeTernaryBackedContextIndex((NativeTernaryIndex) getTernaryIndex(IndexOrder.SPO), mSingleContextCache, theTxn);
    }
    // When the C order is stored, the database's dedicated context index backs the view.
    return new NativeContextIndex(theTxn, mNativeDatabase.contextIndex(), mSingleContextCache, mNativeDatabase.name(), mCancellationManager);
  }

  @Override
  public void dirtyCache() {
    final ContextIndex aContextIndex = getContextIndex();
    // Only a context index that manages a cache is marked dirty; for any other kind this call does
    // nothing.
    if (aContextIndex instanceof ManagesCache) {
      ((ManagesCache) aContextIndex).dirtyCache();
    }
  }

  public NativeDatabase getNativeDatabase() {
    return mNativeDatabase;
  }
}

/*
 * Read view of a native database at one transaction. Ternary, binary and unary indexes are built
 * only for orders the database reports having, and null is returned for any other order. The
 * context index is native when the strategy includes order C. Otherwise it is derived from the SPO
 * ternary index and shares the index-wide value cache.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexException;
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

/**
 * An implementation of the {@link com.selrobex.drasator.index.IndexData} interface for
 * the native disk representation.
 */
public class NativeIndexData extends SnapshotIndexData<TernaryIndex, BinaryIndex, UnaryIndex, ContextIndex> implements ManagesCache {

    /**
     * A reference to the backing database
     */
    private volatile NativeDatabase mNativeDatabase;

    private final MvccValueCache<Long> mSingleContextCache;

    /**
     * A null database is rejected with NullPointerException after the superclass has already been
     * initialized.
     */
    NativeIndexData(final Txn theTxn, final NativeDatabase theNativeDatabase, final MvccValueCache<Long> theSingleContextCache, final Metadata theOptions) throws IndexException {
        super(theTxn, theOptions);

        Preconditions.checkNotNull(theNativeDatabase, "Cannot pass a null database!");

        mNativeDatabase = theNativeDatabase;
        mSingleContextCache = theSingleContextCache;
    }

    @Override
    protected MvccIndexData asOfTransaction(final Txn theTxn) throws IndexException {
        // The re-based view keeps the same database, cache and options; only the transaction
        // changes.
        return new NativeIndexData(theTxn, mNativeDatabase, mSingleContextCache, getOptions());
    }

    @Override
    protected TernaryIndex createTernaryIndex(final Txn theTxn, final IndexOrder theOrder) {
        com.drasator.starrocks.index.NativeIndex<Quad> backingIdx;

        // The generic order is first mapped to its native order. Null is returned when the
        // database holds no such order, so callers must handle a missing index.
        final TernaryOrder to = NativeOrders.nativeTernaryOrder(theOrder);
        if (!mNativeDatabase.ternaryOrders().contains(to)) {
            return null;
        }

        backingIdx = mNativeDatabase.ternaryIndex(to);

        return new NativeTernaryIndex(theTxn, backingIdx, theOrder, to);
    }

    @Override
    protected BinaryIndex createBinaryIndex(final Txn theTxn, final IndexOrder theOrder) {
        BinaryOrder to = NativeOrders.nativeBinaryOrder(theOrder);
        if (!mNativeDatabase.binaryOrders().contains(to)) {
            return null;
        }

        return new NativeBinaryIndex(theTxn, mNativeDatabase.binaryIndex(to), theOrder, to);
    }

    @Override
    protected UnaryIndex createUnaryIndex(final Txn theTxn, final IndexOrder theOrder) {
        UnaryOrder to = NativeOrders.nativeUnaryOrder(theOrder);
        if (!mNativeDatabase.unaryOrders().contains(to)) {
            return null;
        }

        return new NativeUnaryIndex(theTxn, mNativeDatabase.unaryIndex(to), theOrder, to);
    }

    @Override
    protected ContextIndex createContextIndex(final Txn theTxn) {
        if (!getIndexStrategy().contains(IndexOrder.C)) {
            // Without a native C order, the context index is built over the SPO ternary index. The
            // cast holds because createTernaryIndex builds only NativeTernaryIndex instances.
            return new NativeTernaryBackedContextIndex((NativeTernaryIndex) getTernaryIndex(IndexOrder.SPO), mSingleContextCache, theTxn);
        }

        return new NativeContextIndex(theTxn, mNativeDatabase.contextIndex(), mSingleContextCache);
    }

    @Override
    public void dirtyCache() {
        // Only a context index that manages a cache is told to mark it dirty; any other kind is
        // left alone.
        final ContextIndex aContextIndex = getContextIndex();
        if (aContextIndex instanceof ManagesCache) {
            ((ManagesCache) aContextIndex).dirtyCache();
        }
    }

    public NativeDatabase getNativeDatabase() {
        return mNativeDatabase;
    }
}

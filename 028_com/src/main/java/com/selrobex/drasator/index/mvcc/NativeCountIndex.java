/*
 * Base for the native-backed count indexes. Every read passes readingTxn to the wrapped native
 * index, so one instance sees a single transaction's view. The iterator overloads all funnel into
 * the four-argument form, which wraps a native reader in a NativeSkippingIterator ordered by the
 * subclass comparator. There is no base collection, and dispose releases the native index.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.NaryCountIndex;

import java.io.IOException;

public abstract class NativeCountIndex<C extends IndexCount> implements NaryCountIndex<C> {

    protected final String mName;
    final Txn readingTxn;
    private final IndexOrder mIndexOrder;
    protected final com.drasator.starrocks.index.NativeCountIndex<C> idx;
    protected final CancellationManager mCancellationManager;

    NativeCountIndex(Txn theReadingTxn, com.drasator.starrocks.index.NativeCountIndex<C> theIdx, IndexOrder theIndexOrder, String theName, CancellationManager theCancellationManager) {
        idx = theIdx;
        mName = theName;
        readingTxn = theReadingTxn;
        mIndexOrder = theIndexOrder;
        mCancellationManager = theCancellationManager;
    }

    @Override
    public long count(C theElement) {
        return idx.count(theElement, readingTxn);
    }

    @Override
    public boolean contains(C theElement) {
        // True when the count under readingTxn is positive; zero or a negative count means absent.
        return count(theElement) > 0;
    }

    @Override
    public SkippingIterator<C> iterator(C theBegin, BackendCache theCache) {
        // Passes null as the end bound.
        return iterator(theBegin, null, theCache);
    }

    @Override
    public SkippingIterator<C> iterator(C theBegin, C theEnd, BackendCache theCache) {
        // Uses a DummyCancellationPoint in place of a caller-supplied one.
        return iterator(theBegin, theEnd, theCache, new DummyCancellationPoint());
    }

    @Override
    public SkippingIterator<C> iterator(C theBegin, C theEnd, BackendCache theCache, CancellationPoint theCancellationPoint) {
        try {
            // The native reader gets CancelCheck.DUMMY while the caller's point goes to the
            // iterator, so cancellation checks happen in the iterator; backend caching is
            // requested only for BackendCache.Enabled.
            return new NativeSkippingIterator<>(idx.newReader(theBegin, theEnd, readingTxn, theCache == BackendCache.Enabled, CancelCheck.DUMMY),
                    comparator(), theCancellationPoint);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    @Override
    public SkippingIterator<C> iterator(BackendCache theCache, CancellationPoint theCancellationPoint) {
        // Null for both bounds.
        return iterator(null, null, theCache, theCancellationPoint);
    }

    @Override
    public IndexOrder order() {
        return mIndexOrder;
    }

    @Override
    public IndexedCollection<C> getBaseCollection() {
        // Every native index throws UnsupportedOperationException here, so callers cannot rely on
        // getBaseCollection.
        throw new UnsupportedOperationException("Native implementation does not have a base collection");
    }

    @Override
    public void dispose() {
        idx.dispose();
    }
}

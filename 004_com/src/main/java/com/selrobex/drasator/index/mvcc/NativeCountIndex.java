/*
 * Base adapter exposing a native count index as a NaryCountIndex bound to a single reading
 * transaction. Every count, membership test and range iterator passes that transaction to the
 * native index, and subclasses supply the comparator used by the iterators. I/O failures from the
 * native reader become unchecked DrasatorException.
 */
package com.selrobex.drasator.index.mvcc;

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

    /**
     * Every native call made through this index reads as this transaction.
     */
    protected final Txn readingTxn;
    protected final com.drasator.starrocks.index.NativeCountIndex<C> idx;

    private final IndexOrder mIndexOrder;

    NativeCountIndex(Txn theReadingTxn, com.drasator.starrocks.index.NativeCountIndex<C> theIdx, IndexOrder theIndexOrder) {
        readingTxn = theReadingTxn;
        idx = theIdx;
        mIndexOrder = theIndexOrder;
    }

    @Override
    public long count(C theElement) {
        return idx.count(theElement, readingTxn);
    }

    @Override
    public boolean contains(C theElement) {
        // For example, a count of 0 gives false and any positive count gives true.
        return count(theElement) > 0;
    }

    @Override
    public SkippingIterator<C> iterator(BackendCache theCache) {
        // Passes null for both bounds to the three-argument form.
        return iterator(null, null, theCache);
    }

    @Override
    public SkippingIterator<C> iterator(C theBegin, BackendCache theCache) {
        // Passes null for the end bound.
        return iterator(theBegin, null, theCache);
    }

    @Override
    public SkippingIterator<C> iterator(C theBegin, C theEnd, BackendCache theCache) {
        try {
            // The native cache is used only for BackendCache.Enabled. I/O failures become
            // unchecked DrasatorException.
            return new NativeSkippingIterator<C>(idx.newReader(theBegin, theEnd, readingTxn, theCache == BackendCache.Enabled), comparator());
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    @Override
    public IndexOrder order() {
        return mIndexOrder;
    }

    @Override
    public IndexedCollection<C> getBaseCollection() {
        // Always throws; the native form has no underlying collection.
        throw new UnsupportedOperationException("Native implementation does not have a base collection");
    }

    @Override
    public void dispose() {
        // Disposal is forwarded to the native index.
        idx.dispose();
    }
}

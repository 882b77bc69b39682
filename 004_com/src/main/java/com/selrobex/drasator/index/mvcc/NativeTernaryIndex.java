package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexedCollection;
import com.selrobex.drasator.index.NaryIndex;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;
import com.drasator.starrocks.index.TernaryOrder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Ternary index view over a native index, reading as of one transaction.
 */
public class NativeTernaryIndex implements TernaryIndex {

    /**
     * The reading txn for this index
     */
    private final Txn readingTxn;

    /**
     * The native index for this
     */
    private final com.drasator.starrocks.index.NativeIndex<Quad> idx;

    /**
     * The type of the index (See...the IndexOrder)
     */
    private final IndexOrder mIndexOrder;

    /**
     * The native order of this index
     */
    private TernaryOrder mNativeOrder;

    NativeTernaryIndex(final Txn theReadingTxn,
                       final com.drasator.starrocks.index.NativeIndex<Quad> theIdx,
                       final IndexOrder theIndexOrder,
                       final TernaryOrder theNativeOrder) {
        this.readingTxn = theReadingTxn;
        this.idx = theIdx;

        this.mIndexOrder = theIndexOrder;
        this.mNativeOrder = theNativeOrder;
    }

    @Override
    public boolean contains(final Quad theElement) {
        // Membership is checked as seen by the reading transaction.
        return idx.contains(theElement, readingTxn);
    }

    @Override
    public Comparator<Quad> comparator() {
        // Iteration follows the native order's comparator.
        return mNativeOrder.comparator();
    }

    @Override
    public SkippingIterator<Quad> iterator_2() {
        return iterator(NaryIndex.DEFAULT_CACHE_SETTING);
    }

    @Override
    public SkippingIterator<Quad> iterator(final BackendCache theCache) {
        return iterator(null, null, theCache);
    }

    @Override
    public SkippingIterator<Quad> iterator(final Quad theBegin, final BackendCache theCache) {
        return iterator(theBegin, null, theCache);
    }

    @Override
    public SkippingIterator<Quad> iterator(final Quad theBegin, final Quad theEnd, final BackendCache theCache) {
        try {
            // The shorter overloads pass null for a missing begin or end bound. Backend caching is
            // used only when BackendCache.Enabled is given. IOException is rethrown unchecked as
            // DrasatorException.
            return new NativeSkippingIterator<>(idx.newReader(theBegin, theEnd, readingTxn, theCache == BackendCache.Enabled), comparator());
        }
        catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    @Override
    public List<SkippingIterator<Quad>> iterators(final int theCount, final BackendCache theCache) {
        // OPTIMIZE: Should we be doing computation while at the same time we are Reading ahead?

        if (theCount <= 0) {
            // A count of zero or less yields no iterators.
            return Collections.emptyList();
        }
        else if (theCount == 1) {
            return Collections.singletonList(iterator(theCache));
        }

        // only the first iterator reads the index, the rest are empty
        final List<SkippingIterator<Quad>> iterators = new ArrayList<SkippingIterator<Quad>>(theCount);

        // The index is not partitioned, so callers spreading work over these iterators get every
        // element from the first one.
        iterators.add(iterator(theCache));

        for (int i = 1; i < theCount; i++) {
            iterators.add(SkippingIterators.<Quad>emptyIterator());
        }

        // The returned list cannot be modified.
        return Collections.unmodifiableList(iterators);
    }

    @Override
    public IndexOrder order() {
        return mIndexOrder;
    }

    @Override
    public IndexedCollection<Quad> getBaseCollection() {
        // Always throws; no base collection can be obtained from this index.
        throw new UnsupportedOperationException("Native implementation does not have a base collection");
    }

    @Override
    public void dispose() {
        // Disposes the backing native index itself, not just a reader.
        idx.dispose();
    }
}

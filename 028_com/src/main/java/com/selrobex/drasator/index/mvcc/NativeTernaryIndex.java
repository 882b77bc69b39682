package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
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
 * A read view of one native ternary index. Every lookup and reader is bound to the transaction
 * given at construction.
 */
public class NativeTernaryIndex implements TernaryIndex {

    private final String mName;
    private final Txn readingTxn;
    private final com.drasator.starrocks.index.NativeIndex<Quad> idx;
    private final IndexOrder mIndexOrder;
    private final TernaryOrder mNativeOrder;
    private final CancellationManager mCancellationManager;

    NativeTernaryIndex(final Txn theReadingTxn,
                       final com.drasator.starrocks.index.NativeIndex<Quad> theIdx,
                       final IndexOrder theIndexOrder,
                       final TernaryOrder theNativeOrder,
                       final String theName,
                       final CancellationManager theCancellationManager) {
        idx = theIdx;
        mName = theName;
        readingTxn = theReadingTxn;
        mIndexOrder = theIndexOrder;
        mNativeOrder = theNativeOrder;
        mCancellationManager = theCancellationManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(final Quad theElement) {
        return idx.contains(theElement, readingTxn);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparator<Quad> comparator() {
        // Ordering comes from the native order, not from the IndexOrder, so it matches the order
        // the native reader returns quads in.
        return mNativeOrder.comparator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SkippingIterator<Quad> iterator() {
        return iterator(NaryIndex.DEFAULT_CACHE_SETTING);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SkippingIterator<Quad> iterator(final Quad theBegin, final BackendCache theCache) {
        // Passes a null end bound to the reader and registers a cancellation point for it.
        return iterator(theBegin,
                        null,
                        theCache);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SkippingIterator<Quad> iterator(final BackendCache theCache,
                                           final CancellationPoint theCancellationPoint) {
        // Both bounds are null, and the caller's cancellation point is used.
        return iterator(null, null, theCache, theCancellationPoint);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SkippingIterator<Quad> iterator(final Quad theBegin, final Quad theEnd, final BackendCache theCache) {
        // Registers a cancellation point under this index's name. The iterator owns that point and
        // closes it on close. Native caching is used only when the cache setting is Enabled.
        try {
            return new NativeSkippingIterator<Quad>(idx.<Quad>newReader(theBegin,
                                                                        theEnd,
                                                                        readingTxn,
                                                                        theCache == BackendCache.Enabled,
                                                                        CancelCheck.DUMMY),
                                           comparator(),
                                           mName,
                                           mCancellationManager);
        }
        catch (final IOException theE) {
            // I/O failures while opening the native reader surface as unchecked DrasatorException.
            throw new DrasatorException(theE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SkippingIterator<Quad> iterator(final Quad theBegin,
                                           final Quad theEnd,
                                           final BackendCache theCache,
                                           final CancellationPoint theCancellationPoint) {
        try {
            // The iterator uses the caller's cancellation point and does not close it.
            return new NativeSkippingIterator<Quad>(idx.<Quad>newReader(theBegin,
                                                                        theEnd,
                                                                        readingTxn,
                                                                        theCache == BackendCache.Enabled,
                                                                        CancelCheck.DUMMY),
                                           comparator(),
                                           theCancellationPoint);
        }
        catch (final IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SkippingIterator<Quad>> iterators(final int theCount, final BackendCache theCache) {
        // A zero or negative count opens no reader and returns an empty list.
        if (theCount <= 0) {
            return Collections.emptyList();
        }

        // Only the first iterator returns data; the remaining ones are empty.

        if (theCount == 1) {
            return Collections.singletonList(iterator(theCache));
        }
        else {
            // The list always has exactly theCount entries. For example, theCount 3 gives one real
            // iterator followed by two empty ones.
            final List<SkippingIterator<Quad>> aList = new ArrayList<>(theCount);

            aList.add(iterator(theCache));

            for (int i = 1; i < theCount; i++) {
                aList.add(SkippingIterators.emptyIterator());
            }

            // Returned unmodifiable, like the empty and singleton lists from the other branches.
            return Collections.unmodifiableList(aList);
        }
    }

    public com.drasator.starrocks.index.NativeTernaryIndex unwrap() {
        // Throws ClassCastException if the wrapped native index is not a native ternary index.
        return (com.drasator.starrocks.index.NativeTernaryIndex) idx;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexOrder order() {
        return mIndexOrder;
    }

    @Override
    public IndexedCollection<Quad> getBaseCollection() {
        // Always throws. Callers must not rely on a base collection for native indexes.
        throw new UnsupportedOperationException("Native implementation does not have a base collection");
    }

    @Override
    public void dispose() {
        idx.dispose();
    }
}

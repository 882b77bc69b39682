/*
 * Combines a base context index with a collection of signed per-context count deltas, and answers
 * count, contains, sum and iteration as base plus delta. Iteration merges both sources in order,
 * adds the counts of the same context and drops contexts that reach zero. Writes go only to the
 * updates collection, always with the context update function. getSingleContext computes the
 * single context of the combined data on its first call and keeps it in mContext afterwards.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link ContextIndex} which operates over the addition of a
 * {@link ContextIndex} for a base index, and a {@link ContextCount counted index}
 * to hold the modifications.
 *
 *
 */
public class AggregateContextIndex implements MutableContextIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(AggregateContextIndex.class);

    /**
     * Sentinel for a merged count of zero; aggregate compares against it by reference.
     */
    private static final ContextCount ZERO_COUNT = ContextCounts.create(0, -3);
    /**
     * If there is no base entry, the update passes through unchanged. Otherwise the counts are
     * added: old 3 with new -3 yields ZERO_COUNT, which iteration drops; old 3 with new 2 yields 5
     * under the old entry's context.
     */
    private static final IndexUpdateFunction<ContextCount> MERGE_FUNC = (theOldCount, theNewCount) -> {
        if (theOldCount == null) {
            return theNewCount;
        }

        long aNewCount = theOldCount.getCount() + theNewCount.getCount();
        return aNewCount == 0
               ? AggregateContextIndex.ZERO_COUNT
               : ContextCounts.create(aNewCount, theOldCount.getContext());
    };

    protected final ContextIndex mBaseIndex;

    protected IndexedCollection<ContextCount> mUpdates;

    /**
     * Cached result of getSingleContext; it starts at -3 and is written only by that method.
     */
    private long mContext;

    protected AggregateContextIndex(ContextIndex theBase, IndexedCollection<ContextCount> theUpdates) {
        mBaseIndex = theBase;
        mUpdates = theUpdates;
        mContext = -3;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AggregateContextIndex copy() {
        // The copy shares the base index, takes the updates collection's copy(), and starts with
        // the context not yet computed.
        return new AggregateContextIndex(mBaseIndex, mUpdates.copy());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        if (mUpdates instanceof Disposable) {
            ((Disposable) mUpdates).dispose();
        }
    }

    protected IndexedCollection<ContextCount> updates() {
        return mUpdates;
    }

    @Override
    public IndexedCollection<ContextCount> getBaseCollection() {
        return mBaseIndex.getBaseCollection();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() throws IndexException {
        mUpdates.clear();
    }

    @Override
    public void persist() throws IndexException {
        mUpdates.persist();
    }

    @Override
    public Comparator<ContextCount> comparator() {
        return mBaseIndex.comparator();
    }

    @Override
    public boolean contains(final ContextCount theContext) {
        return count(theContext) > 0;
    }

    @Override
    public long count(final ContextCount theLookupValue) {
        try {
            final ContextCount aUpdateContextCount = updates().get(theLookupValue);
            // Example: base count 7 with an update entry of +2 gives 9. An IndexException is
            // logged and turns into 0.
            long aBaseCount = mBaseIndex.count(theLookupValue);

            return aUpdateContextCount == null
                   ? aBaseCount
                   : aBaseCount + aUpdateContextCount.getCount();
        }
        catch (IndexException e) {
            LOGGER.warn("Problem querying " + theLookupValue, e);
            return 0L;
        }
    }

    private SkippingIterator<ContextCount> aggregate(SkippingIterator<ContextCount> theBase, SkippingIterator<ContextCount> theUpdates) {
        return SkippingIterators.filter(SkippingIterators.union(theBase.comparator(), theBase, theUpdates, MERGE_FUNC),
                                        theElem -> theElem != ZERO_COUNT);
    }

    @Override
    public SkippingIterator<ContextCount> iterator(final BackendCache theCache, CancellationPoint theCancellationPoint) {
        // The cache goes only to the base iterator, and the cancellation point only to the updates
        // iterator.
        return aggregate(mBaseIndex.iterator(theCache), updates().iterator(theCancellationPoint));
    }

    @Override
    public SkippingIterator<ContextCount> iterator(final ContextCount theBegin) {
        return aggregate(mBaseIndex.iterator(theBegin), updates().iterator(theBegin));
    }

    @Override
    public SkippingIterator<ContextCount> iterator(final ContextCount theBegin, final ContextCount theEnd) {
        return aggregate(mBaseIndex.iterator(theBegin, theEnd), updates().iterator(theBegin, theEnd));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexOrder order() {
        return mBaseIndex.order();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long sum() {
        try (SkippingIterator<ContextCount> aIter = updates().iterator()) {
            // Adds every delta to the base sum: base 10 with deltas +2 and -5 gives 7.
            // try-with-resources closes the updates iterator even if streaming fails.
            return mBaseIndex.sum() + Streams.stream(aIter).mapToLong(ContextCount::getCount).sum();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexUpdater<ContextCount> update(final Options theOptions) throws IOException {
        // we always apply aggregating updates to our updates index
        return mUpdates.update(theOptions.set(IndexUpdateOptions.FUNCTION, IndexUpdateFunctions.contextUpdate()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSingleContext() {
        // -3 marks a value not computed yet, -2 marks multiple contexts
        if (mContext == -3) {
            final IndexedCollection<ContextCount> aUpdates = updates();
            // Note that the base size here is the base's summed count, while the update side is
            // the number of entries in the collection.
            long aUpdatesSize = aUpdates.size();
            long aBaseSize = mBaseIndex.sum();

            // An empty base with exactly one update entry means that entry's context is the only
            // one: base sum 0 with one entry for context 42 gives 42.
            if (aBaseSize == 0 && aUpdatesSize == 1) {
                mContext = aUpdates.iterator().next().getContext();
            }
            else {
                // Otherwise the base's own answer is the starting point, and the update entries
                // can only keep it or turn it into -2.
                mContext = mBaseIndex.getSingleContext();

                if (mContext != -2L) {
                    // A single base context survives only when there are no update entries or
                    // exactly one with that same context; anything else yields -2.
                    if (aUpdatesSize != 0 && (aUpdatesSize != 1 || aUpdates.iterator().next().getContext() != mContext)) {
                        // Example: a base single context 42 with one update entry for 42 stays 42;
                        // two entries, or one entry for 17, give -2.
                        mContext = -2L;
                    }
                }
            }
        }

        return mContext;
    }
}

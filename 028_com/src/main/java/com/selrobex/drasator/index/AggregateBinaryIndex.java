/*
 * Presents binary counts as a base index plus a collection of signed count deltas. A lookup adds
 * the delta stored in the updates collection to the base count. Iteration merges the base and
 * update iterators in comparator order, summing equal keys through MERGE_FUNC and dropping any
 * entry whose sum is zero. Writes, clear, persist and dispose act only on the updates collection;
 * this class never modifies the base index.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link BinaryIndex} which operates over the addition of
 * a {@link BinaryIndex} for a base index and a {@link BinaryCount counted index}
 * to hold the modifications.
 *
 *
 */
public class AggregateBinaryIndex implements MutableBinaryIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(AggregateBinaryIndex.class);

    /**
     * Sentinel for a merged count of zero; aggregate filters by reference, so only this exact
     * instance is dropped from iteration.
     */
    private static final BinaryCount ZERO_COUNT = BinaryCounts.create(-3, -3, 0, -3);
    /**
     * Combines a base entry with an update entry for the same key. If there is no old entry, the
     * new one passes through unchanged. Otherwise the counts are added: old 5 with new -5 gives 0
     * and returns ZERO_COUNT, which is then filtered out; old 5 with new -2 gives 3, keeping the
     * old entry's x, y and context.
     */
    private static final IndexUpdateFunction<BinaryCount> MERGE_FUNC = (theOldCount, theNewCount) -> {
        if (theOldCount == null) {
            return theNewCount;
        }

        long aNewCount = theOldCount.getCount() + theNewCount.getCount();
        return aNewCount == 0
               ? AggregateBinaryIndex.ZERO_COUNT
               : BinaryCounts.create(theOldCount.getX(), theOldCount.getY(), aNewCount, theOldCount.getContext());
    };

    protected final BinaryIndex mBaseIndex;

    /**
     * A collection that stores the counted updates of quads in the system.
     */
    protected IndexedCollection<BinaryCount> mUpdates;

    /**
     * The comparator for the binary counts.
     */
    protected final Comparator<BinaryCount> mComparator;

    protected AggregateBinaryIndex(BinaryIndex theBase, IndexedCollection<BinaryCount> theUpdates) {
        mBaseIndex = theBase;
        // The comparator is taken from the base index's order, not from the updates collection, so
        // both iterators are merged under the base ordering.
        mComparator = IndexComparators.Binary.get(theBase.order());
        mUpdates = theUpdates;
    }

    protected AggregateBinaryIndex(AggregateBinaryIndex theOther) {
        mBaseIndex = theOther.mBaseIndex;
        mComparator = theOther.mComparator;
        // The base index is shared with the other instance, while the updates collection is
        // replaced by the result of its copy().
        mUpdates = theOther.mUpdates.copy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AggregateBinaryIndex copy() {
        return new AggregateBinaryIndex(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() throws IndexException {
        mUpdates.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void persist() throws IndexException {
        mUpdates.persist();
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

    @Override
    public IndexedCollection<BinaryCount> getBaseCollection() {
        return mBaseIndex.getBaseCollection();
    }

    protected IndexedCollection<BinaryCount> updates() {
        return mUpdates;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Comparator<BinaryCount> comparator() {
        return mComparator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(BinaryCount theBinaryCount) {
        // Goes through count, so an element whose deltas cancel its base count reports false.
        return count(theBinaryCount) > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long count(BinaryCount theLookupValue) {
        try {
            // Example: base count 4 with an update entry of -1 gives 3; with no update entry, the
            // base count 4 is returned as is. If either lookup throws IndexException, the failure
            // is logged and 0 is returned.
            BinaryCount aUpdateBinaryCount = updates().get(theLookupValue);
            long aBaseCount = mBaseIndex.count(theLookupValue);

            return aUpdateBinaryCount == null
                   ? aBaseCount
                   : aBaseCount + aUpdateBinaryCount.getCount();
        }
        catch (IndexException e) {
            LOGGER.warn("Problem querying " + theLookupValue, e);
            return 0L;
        }
    }

    private SkippingIterator<BinaryCount> aggregate(SkippingIterator<BinaryCount> theBase, SkippingIterator<BinaryCount> theUpdates) {
        // The union uses the base iterator's comparator, and the filter then drops keys whose
        // counts summed to zero.
        return SkippingIterators.filter(SkippingIterators.union(theBase.comparator(), theBase, theUpdates, MERGE_FUNC),
                                        theElem -> theElem != ZERO_COUNT);
    }

    @Override
    public SkippingIterator<BinaryCount> iterator(final BinaryCount theFrom, BackendCache theCache) {
        // Only the base iterator receives the cache; the updates collection is iterated from the
        // same start key without it.
        return aggregate(mBaseIndex.iterator(theFrom, theCache), updates().iterator(theFrom));
    }

    @Override
    public SkippingIterator<BinaryCount> iterator(BackendCache theCache, CancellationPoint theCancellationPoint) {
        return aggregate(mBaseIndex.iterator(theCache, theCancellationPoint), updates().iterator(theCancellationPoint));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SkippingIterator<BinaryCount> iterator(final BinaryCount theFrom, final BinaryCount theTo,
                                                  BackendCache theCache) {
        return aggregate(mBaseIndex.iterator(theFrom, theTo, theCache), updates().iterator(theFrom, theTo));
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
    public IndexUpdater<BinaryCount> update(final Options theOptions) throws IOException {
        // we always apply aggregating updates to our modifications index
        return mUpdates.update(theOptions.set(IndexUpdateOptions.FUNCTION, IndexUpdateFunctions.binaryUpdate()));
    }
}

/*
 * Overlays signed count changes on a base UnaryIndex, so reads see base counts plus pending
 * deltas. Point lookups add the base count to the matching update's count. Iterators union the
 * base and update streams, combine matching entries with MERGE_FUNC and drop entries whose sum is
 * zero. Writes go only to the update collection, whose updater is set to the unaryUpdate function.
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
 * <p>Represents an update layer for a {@link UnaryIndex} whose count updates are kept in a separate {@code IndexedCollection}
 * and merged with the base index when queried.</p>
 */
public class AggregateUnaryIndex implements MutableUnaryIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(AggregateUnaryIndex.class);

    /**
     * Sentinel returned for a zero sum. aggregate filters it by identity, so only this exact
     * instance is hidden.
     */
    private static final UnaryCount ZERO_COUNT = UnaryCounts.create(-3L, 0L, -3L);

    /**
     * Adds the two counts and keeps the old entry's X and context. Example: 3 merged with -3 gives
     * 0, so ZERO_COUNT is returned and the entry disappears; 3 merged with -1 gives an entry with
     * count 2.
     */
    private static final IndexUpdateFunction<UnaryCount> MERGE_FUNC = (theOldCount, theNewCount) -> {
        // With nothing to merge with, the new entry passes through unchanged.
        if (theOldCount == null) {
            return theNewCount;
        }

        final long aNewCount = theOldCount.getCount() + theNewCount.getCount();

        return aNewCount == 0
            ? ZERO_COUNT
            : UnaryCounts.create(theOldCount.getX(), aNewCount, theOldCount.getContext());
    };

    protected final UnaryIndex mBaseIndex;

    protected IndexedCollection<UnaryCount> mUpdates;

    protected AggregateUnaryIndex(UnaryIndex theBase, IndexedCollection<UnaryCount> theUpdates) {
        mBaseIndex = theBase;
        mUpdates = theUpdates;
    }

    @Override
    public AggregateUnaryIndex copy() {
        // The copy shares the base index and holds a copy of the update collection.
        return new AggregateUnaryIndex(mBaseIndex, mUpdates.copy());
    }

    @Override
    public void dispose() {
        if (mUpdates instanceof Disposable) {
            ((Disposable) mUpdates).dispose();
        }
    }

    protected IndexedCollection<UnaryCount> updates() {
        return mUpdates;
    }

    @Override
    public IndexedCollection<UnaryCount> getBaseCollection() {
        return mBaseIndex.getBaseCollection();
    }

    @Override
    public void clear() throws IndexException {
        // Discards pending deltas only, so reads then match the base.
        mUpdates.clear();
    }

    @Override
    public void persist() throws IndexException {
        mUpdates.persist();
    }

    @Override
    public Comparator<UnaryCount> comparator() {
        return mBaseIndex.comparator();
    }

    @Override
    public boolean contains(final UnaryCount theUnaryCount) {
        // Present only while the summed count is positive, so a zero or negative sum counts as
        // absent.
        return count(theUnaryCount) > 0;
    }

    @Override
    public long count(UnaryCount theLookupValue) {
        try {
            final UnaryCount aUpdateTriple = updates().get(theLookupValue);
            final long aBaseCount = mBaseIndex.count(theLookupValue);
            // Example: base count 5 and a pending delta of -2 give 3. With no pending entry, the
            // base count is returned as is.
            return aUpdateTriple == null ? aBaseCount : aBaseCount + aUpdateTriple.getCount();
        }
        catch (IndexException e) {
            LOGGER.warn("Problem querying " + theLookupValue, e);
            return 0;
        }
    }

    private SkippingIterator<UnaryCount> aggregate(SkippingIterator<UnaryCount> theBase, SkippingIterator<UnaryCount> theUpdates) {
        return SkippingIterators.filter(SkippingIterators.union(theBase.comparator(), theBase, theUpdates, MERGE_FUNC),
                                        theElem -> theElem != ZERO_COUNT);
    }

    @Override
    public SkippingIterator<UnaryCount> iterator(final UnaryCount theBegin, final BackendCache theCache) {
        return aggregate(mBaseIndex.iterator(theBegin, theCache), updates().iterator(theBegin));
    }

    @Override
    public SkippingIterator<UnaryCount> iterator(final BackendCache theCache, final CancellationPoint theCancellationPoint) {
        return aggregate(mBaseIndex.iterator(theCache, theCancellationPoint), updates().iterator(theCancellationPoint));
    }

    @Override
    public SkippingIterator<UnaryCount> iterator(final UnaryCount theBegin, final UnaryCount theEnd, final BackendCache theCache) {
        return aggregate(mBaseIndex.iterator(theBegin, theEnd, theCache), updates().iterator(theBegin, theEnd));
    }

    @Override
    public IndexOrder order() {
        return mBaseIndex.order();
    }

    @Override
    public IndexUpdater<UnaryCount> update(Options theOptions) throws IOException {
        // Sets the unaryUpdate function over whatever function the caller's options held, and the
        // updater writes only into the update collection.
        return mUpdates.update(theOptions.set(IndexUpdateOptions.FUNCTION, IndexUpdateFunctions.unaryUpdate()));
    }
}

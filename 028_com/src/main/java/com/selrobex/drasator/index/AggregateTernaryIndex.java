/*
 * Presents a base TernaryIndex together with two quad collections, pending additions and pending
 * removals, as one mutable index. Reads merge on the fly: each iterator takes the base stream,
 * subtracts the removals, then unions in the additions, and contains follows the same precedence.
 * Writes never touch the base. update() hands out an AggregateTernaryIndexUpdater that records
 * changes in the two collections, and clear, persist and dispose act only on those collections.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Body class for a {@link com.selrobex.drasator.index.TernaryIndex} which has alterations which are not written to disk.</p>
 * <p>Composite structures consist of a base index and a collection of in memory indices. Queries will apply the various components in a
 * specific order:
 * <ol>
 * <li>Apply deletions to the base index</li>
 * <li>Apply insertions to the previous result</li>
 * </ol>
 * </p>
 */
public class AggregateTernaryIndex implements MutableTernaryIndex {

    /**
     * copy() shares this base index, and nothing in this class modifies it.
     */
    protected final TernaryIndex mBaseIndex;

    /**
     * Cached from the base at construction; the merge in aggregate uses the base iterator's
     * comparator instead.
     */
    protected final Comparator<Quad> mComparator;
    protected IndexedCollection<Quad> mAdds;
    protected IndexedCollection<Quad> mRemoves;

    /**
     * Leaves both pending collections null. contains, the iterators, clear, persist, copy and
     * update dereference them through the default accessors, so they must be assigned before any
     * of those is used.
     */
    protected AggregateTernaryIndex(final TernaryIndex theBase) {
        this(theBase,null,null);
    }

    protected AggregateTernaryIndex(final TernaryIndex theBase, final IndexedCollection<Quad> theAdds, final IndexedCollection<Quad> theRemoves) {
        mBaseIndex = theBase;
        mComparator = theBase.comparator();
        mAdds = theAdds;
        mRemoves = theRemoves;
    }

    /**
     * Shares the base index and calls copy() on both pending collections.
     */
    private AggregateTernaryIndex(AggregateTernaryIndex theOther) {
        mBaseIndex = theOther.mBaseIndex;
        mComparator = theOther.mComparator;
        mAdds = theOther.mAdds.copy();
        mRemoves = theOther.mRemoves.copy();
    }

    @Override
    public AggregateTernaryIndex copy() {
        return new AggregateTernaryIndex(this);
    }

    /**
     * Only the pending collections are disposed, and only if they implement Disposable; the base
     * index is not disposed here.
     */
    @Override
    public void dispose() {
        if (mAdds instanceof Disposable) {
            ((Disposable) mAdds).dispose();
        }
        if (mRemoves instanceof Disposable) {
            ((Disposable) mRemoves).dispose();
        }
    }

    protected IndexedCollection<Quad> additions() {
        return mAdds;
    }

    protected IndexedCollection<Quad> removals() {
        return mRemoves;
    }


    @Override
    public IndexedCollection<Quad> getBaseCollection() {
        return mBaseIndex.getBaseCollection();
    }

    @Override
    public void clear() throws IndexException {
        // Drops pending changes only. The base keeps its contents, so after clear the index reads
        // exactly as the base.
        mAdds.clear();
        mRemoves.clear();
    }

    @Override
    public void persist() throws IndexException {
        mAdds.persist();
        mRemoves.persist();
    }

    @Override
    public Comparator<Quad> comparator() {
        return mComparator;
    }

    @Override
    public boolean contains(final Quad theQuad) {
        // Additions take precedence over removals, and removals over the base: a quad that is both
        // added and removed counts as present, and a base quad is hidden only while it is pending
        // removal. Example: base holds q, removals hold q and additions are empty, so the result
        // is false.
        return additions().contains(theQuad) || (!removals().contains(theQuad) && mBaseIndex.contains(theQuad));
    }

    /**
     * Subtracts the whole removal set, which is not range-limited, from the base stream first,
     * then unions in the additions using the base comparator. This gives deletions before
     * insertions, as the class comment describes.
     */
    private SkippingIterator<Quad> aggregate(SkippingIterator<Quad> theBase, SkippingIterator<Quad> theAdditions) {
        return SkippingIterators.union(theBase.comparator(),
                                       SkippingIterators.minus(theBase, removals().iterator()),
                                       theAdditions);
    }

    @Override
    public SkippingIterator<Quad> iterator(Quad theFirst, BackendCache theCache) {
        final SkippingIterator<Quad> aBaseIterator = mBaseIndex.iterator(theFirst, theCache);
        final SkippingIterator<Quad> aAdditionsIterator = additions().iterator(theFirst);

        return aggregate(aBaseIterator, aAdditionsIterator);
    }

    @Override
    public SkippingIterator<Quad> iterator(final BackendCache theCache, final CancellationPoint theCancellationPoint) {
        final SkippingIterator<Quad> aBaseIterator = mBaseIndex.iterator(theCache, theCancellationPoint);
        final SkippingIterator<Quad> aAdditionsIterator = additions().iterator(theCancellationPoint);

        return aggregate(aBaseIterator, aAdditionsIterator);
    }

    @Override
    public SkippingIterator<Quad> iterator(Quad theFirst, Quad theLast) {
        final SkippingIterator<Quad> aBaseIterator = mBaseIndex.iterator(theFirst, theLast);
        final SkippingIterator<Quad> aAdditionsIterator = additions().iterator(theFirst, theLast);

        return aggregate(aBaseIterator, aAdditionsIterator);
    }

    /**
     * This can only work if {@link com.selrobex.drasator.index.IndexedCollection#iterators} returns iterators in a matching order for the base and updates
     */
    @Override
    public List<SkippingIterator<Quad>> iterators(final int theCount, final BackendCache theCache) {
        // Splits the merged index into slices that follow the base partitioning. Each base slice
        // is paired with the additions that lie between the previous bound and the first quad of
        // the next non-empty base slice.
        final Iterator<SkippingIterator<Quad>> aBaseIterators = mBaseIndex.iterators(theCount, theCache).iterator();
        // With no base slices, the additions alone are split by their own iterators method.
        if (!aBaseIterators.hasNext()) {
            return additions().iterators(theCount);
        }

        final List<SkippingIterator<Quad>> aResult = Lists.newArrayList();
        final IndexedCollection<Quad> aAdditions = additions();
        // Lower bound of the first additions range. Afterwards each range starts where the
        // previous one ended, so the ranges touch without gaps.
        Quad aBeginQuad = Quads.create(0L, 0L, 0L, -2L),
             aEndQuad = null;
        PeekingSkippingIterator<Quad> aBaseIterator = SkippingIterators.peekingIterator(aBaseIterators.next());
        while (aBaseIterator != null) {
            PeekingSkippingIterator<Quad> aNextIterator = aBaseIterators.hasNext() ? SkippingIterators.peekingIterator(aBaseIterators.next()) : null;
            // An empty next slice has no first quad to serve as a bound. It is emitted as is, and
            // the current slice keeps waiting for the next non-empty one.
            if (aNextIterator == null || aNextIterator.hasNext()) {
                // The last slice takes a quad with every field at Long.MAX_VALUE as its upper
                // bound, so the remaining additions fall into it.
                aEndQuad = aNextIterator != null
                           ? aNextIterator.peek()
                           : Quads.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
                aResult.add(aggregate(aBaseIterator, aAdditions.iterator(aBeginQuad, aEndQuad)));
                aBeginQuad = aEndQuad;
                aBaseIterator = aNextIterator;
            }
            else {
                // The empty base slice is passed through unchanged and lands in the list ahead of
                // the current aggregated slice.
                aResult.add(aNextIterator); // return empty iterators
            }
        }

        return aResult;
    }

    @Override
    public IndexOrder order() {
        return mBaseIndex.order();
    }

    @Override
    public IndexUpdater<Quad> update(final Options theOptions) throws IOException {
        // The update function is read from the caller's options, while both pending collections
        // get updaters built with empty options. The returned updater chooses which collection
        // each quad goes to.
        return new AggregateTernaryIndexUpdater(mBaseIndex,
                                                IndexUpdateOptions.function(theOptions),
                                                mAdds.update(Options.empty()),
                                                mRemoves.update(Options.empty()));
    }
}

/*
 * Presents an existing unary index plus one collection of count updates as a mutable index of
 * counted elements. Lookups add the update's count to the base count. Iteration merges base and
 * update streams with the same adding function and drops null entries, and new updates are merged
 * into the update collection with that function. The base is not written: clear, persist and
 * dispose touch only the updates, and copies share the base.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.google.common.base.Predicates;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>A {@link UnaryIndex} that is mutable. This index is backed by an index and a
 * collection which is to be a diff over that index.</p>
 *
 */
public class AggregateUnaryIndex implements MutableUnaryIndex {

    private static final Logger LOGGER = LoggerFactory.getLogger(AggregateUnaryIndex.class);

    /**
     * The base index we are wrapping and adapting to be mutable
     */
    protected final UnaryIndex mBaseIndex;

    /**
     * Holds the elements added and removed on top of the base index
     */
    protected IndexedCollection<UnaryCount> mUpdates;

    protected AggregateUnaryIndex(UnaryIndex theBase, IndexedCollection<UnaryCount> theUpdates) {
        mBaseIndex = theBase;
        mUpdates = theUpdates;
    }

    @Override
    public AggregateUnaryIndex copy() {
        // The base is shared by reference; only the update collection is copied, through its own
        // copy().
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
    public void clear() throws IndexException {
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
    public boolean contains(UnaryCount theElement) {
        // An element counts as present only when its combined count is positive.
        return count(theElement) > 0;
    }

    @Override
    public long count(UnaryCount theLookupValue) {
        try {
            UnaryCount aUpdateTriple = updates().get(theLookupValue);

            long aBaseCount = mBaseIndex.count(theLookupValue);

            // For example, a base count of 3 with an update entry holding 2 gives 5; with no
            // update entry, the base count is returned unchanged.
            return aUpdateTriple == null ? aBaseCount : aBaseCount + aUpdateTriple.getCount();
        } catch (IndexException e) {
            // A failed lookup is logged and reported as count 0, so contains() then answers false
            // instead of throwing.
            LOGGER.warn("Problem querying " + theLookupValue, e);
            return 0;
        }
    }

    private SkippingIterator<UnaryCount> aggregate(SkippingIterator<UnaryCount> theBase, SkippingIterator<UnaryCount> theUpdates) {
        // Base and update entries are combined with the same adding function that update() uses,
        // and any null the merged stream yields is dropped by the filter.
        return SkippingIterators.filter(SkippingIterators.union(theBase, theUpdates, UnaryCounts.unaryAdd()), Predicates.notNull());
    }

    @Override
    public SkippingIterator<UnaryCount> iterator() {
        return aggregate(mBaseIndex.iterator(), updates().iterator());
    }

    @Override
    public SkippingIterator<UnaryCount> iterator(UnaryCount theBegin) {
        return aggregate(mBaseIndex.iterator(theBegin), updates().iterator(theBegin));
    }

    @Override
    public SkippingIterator<UnaryCount> iterator(UnaryCount theBegin, UnaryCount theEnd) {
        return aggregate(mBaseIndex.iterator(theBegin, theEnd), updates().iterator(theBegin, theEnd));
    }

    @Override
    public IndexOrder order() {
        return mBaseIndex.order();
    }

    @Override
    public long size() {
        // Adds the number of update entries to the base size without checking which elements those
        // entries touch.
        return mBaseIndex.size() + updates().size();
    }

    @Override
    public IndexUpdater<UnaryCount> update() {
        // Each updated value is merged into any existing update entry with the same adding
        // function that iteration uses.
        return mUpdates.update(UnaryCounts.unaryAdd());
    }
}

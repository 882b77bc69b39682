/*
 * Exposes a ternary index as a read-only index of contexts with their counts. Every mutating
 * method throws IllegalStateException. Every read wraps one of the ternary index's iterators in a
 * grouping iterator. Lookups by context start that iterator at Quads.create(0, 0, 0, context) and
 * read the grouped results from there.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Options;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;

public class TernaryBackedContextIndex implements MutableContextIndex {
    private final TernaryIndex mTernaryIndex;

    protected TernaryBackedContextIndex(final TernaryIndex theTernaryIndex) {
        mTernaryIndex = theTernaryIndex;
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw throwImmutable()" and
     * the compiler sees each mutator ending abruptly.
     */
    static RuntimeException throwImmutable() {
        return new IllegalStateException("This indexed collection is immutable");
    }

    @Override
    public MutableContextIndex copy() {
        throw throwImmutable();
    }

    @Override
    public IndexUpdater<ContextCount> update(final Options theOptions) {
        throw throwImmutable();
    }

    @Override
    public void clear() throws IndexException {
        throw throwImmutable();
    }

    @Override
    public void persist() throws IndexException {
        throw throwImmutable();
    }

    @Override
    public long getSingleContext() {
        // Reads at most two grouped contexts. It returns the first one's id only when no second
        // follows, and -2 when there are none or more than one. The try-with-resources closes the
        // iterator on every return path.
        try (SkippingIterator<ContextCount> aIter = GroupingIteratorBuilder.selectGroupingContextIterator(mTernaryIndex.iterator_2())) {
            if (!aIter.hasNext()) {
                return -2;
            }

            final long aFirstContext = aIter.next().getContext();
            return aIter.hasNext() ? -2 : aFirstContext;
        }
    }

    @Override
    public long count(final ContextCount theElement) {
        // The first result can belong to a different context than the one asked for, so its
        // context is compared first. If it differs, or nothing comes back, the count is 0.
        try (SkippingIterator<ContextCount> aIter = GroupingIteratorBuilder.selectCountingContextIterator(mTernaryIndex.iterator(Quads.create(0, 0, 0, theElement.getContext())))) {
            if (aIter.hasNext()) {
                final ContextCount aCount = aIter.next();
                return aCount.getContext() == theElement.getContext()? aCount.getCount() : 0;
            }
            else {
                return 0;
            }
        }
    }

    @Override
    public boolean contains(final ContextCount theElement) {
        return TernaryBackedContextIndexCollection.contains(theElement, mTernaryIndex);
    }

    /**
     * Nothing is released here; the ternary index is neither disposed nor closed by this object.
     */
    @Override
    public void dispose() {
    }

    @Override
    public Comparator<ContextCount> comparator() {
        return IndexComparators.Contexts.get();
    }

    @Override
    public SkippingIterator<ContextCount> iterator(final BackendCache theCache) {
        return GroupingIteratorBuilder.selectCountingContextIterator(mTernaryIndex.iterator(theCache));
    }

    @Override
    public SkippingIterator<ContextCount> iterator(final ContextCount theBegin, final BackendCache theCache) {
        // Only the context of theBegin is used to position the ternary iterator; its count plays
        // no part.
        return GroupingIteratorBuilder.selectCountingContextIterator(mTernaryIndex.iterator(Quads.create(0, 0, 0, theBegin.getContext()), theCache));
    }

    @Override
    public SkippingIterator<ContextCount> iterator(final ContextCount theBegin, final ContextCount theEnd, final BackendCache theCache) {
        // The end bound is built the same way as the start, from the context alone.
        return GroupingIteratorBuilder.selectCountingContextIterator(mTernaryIndex.iterator(Quads.create(0, 0, 0, theBegin.getContext()), Quads.create(0, 0, 0, theEnd.getContext()), theCache));
    }

    @Override
    public IndexOrder order() {
        return IndexOrder.C;
    }

    @Override
    public IndexedCollection<ContextCount> getBaseCollection() {
        // Each call builds a new collection object over the ternary index's base collection.
        return new TernaryBackedContextIndexCollection(mTernaryIndex.getBaseCollection());
    }
}

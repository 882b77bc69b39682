/*
 * Keeps literals and their IDs in memory in a concurrent skip-list map ordered by the literal
 * comparator, with bulk add, sorted export, range iteration and quick cardinality estimates.
 * Ranges are map views that include the lower bound and exclude the upper one, and both range and
 * estimate add back an entry equal to the upper bound so that both ends count. The state starts
 * CLEAN and changes only through markDirty and setState; clear and close empty the map but leave
 * the state as it is.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.drasator.stark.Literal;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.IntFunction;

class SortedSetLiteralIndex implements MutableLiteralIndex {

    private final LiteralEntryFactory mFactory;

    private LiteralIndexState mState = LiteralIndexState.CLEAN;

    /**
     * Maps each literal to one ID, ordered by the same comparator the range scan uses for its
     * bound predicates.
     */
    private final SortedMap<Literal, Long> mSortedMap = new ConcurrentSkipListMap<>(LiteralComparator.asLiteralComparator(true));

    SortedSetLiteralIndex(LiteralEntryFactory theFactory) {
        mFactory = theFactory;
    }

    @Override
    public void add(Collection<LiteralEntry> entries) {
        // put replaces the ID of a literal already present, so for duplicate literals the last
        // entry wins.
        entries.forEach(entry -> {
            Long l = mSortedMap.put(entry.getLiteral(), entry.getID());
        });
    }

    @Override
    public LiteralEntry[] toArray(IntFunction<LiteralEntry[]> allocator) {
        // The array length is the map size read here, and entries fill it in ascending literal
        // order.
        LiteralEntry[] array = allocator.apply(mSortedMap.size());

        int i = 0;

        for (Map.Entry<Literal, Long> entry : mSortedMap.entrySet()) {
            array[i++] = mFactory.create(entry.getKey(), entry.getValue());
        }

        return array;
    }

    @Override
    public void clear() {
        mSortedMap.clear();
    }

    /**
     * tailMap includes lowerBound and headMap excludes upperBound. For keys 1, 2, 3 with bounds 1
     * and 3 the view holds 1 and 2.
     */
    private SortedMap<Literal, Long> rangeMap(Literal lowerBound, Literal upperBound) {
        SortedMap<Literal, Long> rangeMap = mSortedMap;

        if(lowerBound != null) {
            rangeMap = rangeMap.tailMap(lowerBound);
        }
        if(upperBound != null) {
            rangeMap = rangeMap.headMap(upperBound);
        }

        return rangeMap;
    }

    @Override
    public SkippingIterator<LiteralEntry> range(Literal lowerBound, Literal upperBound) {
        final SortedMap<Literal, Long> rangeMap = rangeMap(lowerBound, upperBound);

        // Entries are created on demand from the view's entries, in ascending order.
        SkippingIterator<LiteralEntry> rangeIter = new AbstractSkippingIterator<LiteralEntry>(getComparator()) {

            private Iterator<Map.Entry<Literal, Long>> mIterator = rangeMap.entrySet().iterator();
            @Override
            protected LiteralEntry computeNext() {
                if(mIterator.hasNext()) {
                    Map.Entry<Literal, Long> entry = mIterator.next();
                    return mFactory.create(entry.getKey(), entry.getValue());
                }
                else {
                    return endOfData();
                }
            }

            @Override
            protected LiteralEntry computeSkipTo(LiteralEntry target) {
                // Skipping walks forward one entry at a time until an entry is not below the
                // target, or the range ends.
                Comparator<LiteralEntry> comparator = comparator();

                LiteralEntry result;
                while((result = computeNext()) != null) {
                    if(comparator.compare(result, target) >= 0) {
                        return result;
                    }
                }
                return endOfData();
            }

            @Override
            protected void performReset() {
                // Resetting restarts from the start of the same range view.
                mIterator = rangeMap.entrySet().iterator();
            }
        };

        // headMap dropped upperBound, so when it is stored it is appended as a final single entry,
        // making the range inclusive on both ends.
        if(upperBound != null) {
            Long ubID = mSortedMap.get(upperBound);
            if(ubID != null) {
                return SkippingIterators.concat(rangeIter,
                        SkippingIterators.singletonIterator(
                                mFactory.create(upperBound, ubID),
                                rangeIter.comparator()));
            }
        }

        return rangeIter;

    }

    @Override
    public LiteralIndexState getState() {
        return mState;
    }

    @Override
    public Comparator<LiteralEntry> getComparator() {
        // Entries compare by their literal alone, using the map's ordering.
        return Comparator.comparing(LiteralEntry::getLiteral, mSortedMap.comparator());
    }

    @Override
    public void markDirty() {
        mState = LiteralIndexState.DIRTY;
    }

    @Override
    public boolean setState(LiteralIndexState expected, LiteralIndexState next) {
        // The state changes only if it currently equals expected; the result reports whether it
        // changed.
        if(mState == expected) {
            mState = next;
            return true;
        }
        return false;
    }

    @Override
    public Cardinality estimate(Literal lb, Literal ub) {
        if(lb == null && ub == null) {
            return Cardinality.of(size());
        }

        // Counts at most 100 keys of the range view instead of walking the whole range.
        final Iterator<Literal> rangeIter = rangeMap(lb, ub).keySet().iterator();
        final int THRESHOLD = 100;

        int i = 0;
        while(rangeIter.hasNext()) {
            rangeIter.next();
            // On the 101st key i is already 100, so any range with more than 100 keys reports the
            // whole index size marked PROBABLY_OFF.
            if(i++ >= THRESHOLD) {
                return Cardinality.of(size(), Accuracy.PROBABLY_OFF);
            }
        }
        // As in range, a stored upper bound is counted too: three keys below ub plus ub itself
        // give 4.
        if(ub != null && mSortedMap.containsKey(ub)) {
            i++;
        }
        return Cardinality.of(i);
    }

    @Override
    public long size() {
        return mSortedMap.size();
    }

    @Override
    public void close() throws IOException {
        // Closing only empties the map; the state is left unchanged.
        mSortedMap.clear();
    }
}

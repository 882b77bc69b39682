/*
 * Presents two literal indexes as one: range scans union both parts using the first part's
 * comparator, while sizes and estimates are summed. The state is the worse of the two parts'
 * states, computed once at construction, so later changes to a part's state are not reflected.
 * flatten collapses a tree of nested combined indexes into a single index through a builder,
 * skipping empty parts and merging the rest pairwise. Closing it closes both parts.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.drasator.stark.Literal;

import java.io.IOException;
import java.util.Comparator;

/**
 * <p>A LiteralIndex which combines two indexes into one</p>
 *
 */
class CombinedLiteralIndex extends AbstractLiteralIndex {

    private final LiteralIndex mFirst;

    private final LiteralIndex mSecond;

    private CombinedLiteralIndex(LiteralIndex first, LiteralIndex second) {
        super(combineState(first.getState(), second.getState()));
        mFirst = first;
        mSecond = second;
    }

    /**
     * DIRTY outranks STALE, which outranks CLEAN; for example CLEAN with STALE gives STALE.
     */
    private static LiteralIndexState combineState(LiteralIndexState state1, LiteralIndexState state2) {
        if (state1 == LiteralIndexState.DIRTY || state2 == LiteralIndexState.DIRTY) {
            return LiteralIndexState.DIRTY;
        }
        if (state1 == LiteralIndexState.STALE || state2 == LiteralIndexState.STALE) {
            return LiteralIndexState.STALE;
        }

        return LiteralIndexState.CLEAN;
    }

    static CombinedLiteralIndex of(LiteralIndex first, LiteralIndex second) {
        return new CombinedLiteralIndex(first, second);
    }

    @Override
    public Comparator<LiteralEntry> getComparator() {
        return mFirst.getComparator();
    }

    @Override
    public SkippingIterator<LiteralEntry> range(Literal lb, Literal ub) throws IndexException {
        // Both parts must be sorted by the first part's comparator for the union to come out in
        // order.
        return SkippingIterators.union(getComparator(), mFirst.range(lb, ub), mSecond.range(lb, ub));
    }

    @Override
    public Cardinality estimate(Literal lb, Literal ub) {
        Cardinality c1 = mFirst.estimate(lb, ub);
        Cardinality c2 = mSecond.estimate(lb, ub);
        // Sums both values and keeps the lower accuracy; for example 10 and 5 give 15, marked no
        // more accurate than the weaker of the two.
        return Cardinality.of(c1.value() + c2.value(), Accuracy.takeLessAccurate(c1.accuracy(), c2.accuracy()));
    }

    @Override
    public long size() {
        return mFirst.size() + mSecond.size();
    }

    /**
     * Merge the components of this literal index into one
     *
     * @param builder   the builder for the literal index
     * @param <I>       the type of the literal index
     * @return          the merged index
     * @throws IndexException in case of error
     */
    <I extends LiteralIndex> I flatten(Builder<I> builder) throws IndexException {
        // Parts are flattened depth first; for a tree of A with (empty, B), the empty part is
        // dropped and the result is the merge of A and B. If both parts are empty the result is
        // null.
        I firstFlat = flatten(mFirst, builder);
        I secondFlat = flatten(mSecond, builder);

        if (firstFlat == null) {
            return secondFlat;
        }

        if (secondFlat == null) {
            return firstFlat;
        }

        return builder.merge(firstFlat, secondFlat, ProgressMonitor.silent());
    }

    private <I extends LiteralIndex> I flatten(LiteralIndex index, Builder<I> builder) throws IndexException {
        if (index.size() == 0) {
            return null;
        }
        // A part that is not combined is cast unchecked to the builder's index type, so every leaf
        // must already be of that type.
        return (index instanceof CombinedLiteralIndex)
               ? ((CombinedLiteralIndex) index).flatten(builder)
               : (I) index;
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the second part even when closing the first throws.
        try {
            mFirst.close();
        }
        finally {
            mSecond.close();
        }
    }

    static CombinedLiteralIndex empty(Comparator<LiteralEntry> comparator) {
        return new CombinedLiteralIndex(LiteralIndex.empty(comparator), LiteralIndex.empty(comparator));
    }
}

/*
 * Collects solutions into a growing array and sorts them once, in place, with a quicksort over the
 * comparator when build is called. It then exposes them as a sorted sequence whose skipping
 * iterator covers the filled prefix. The built sequence reuses the builder's array rather than a
 * new one, so the two share storage.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Sorter;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.util.Arrays;

/**
 * <p>
 * A sorted solution sequence implementation based on an array
 * </p>
 */
public final class ArraySolutionSequence implements SolutionSequence.SortedSolutionSequence {

    /**
     * Count of valid leading entries; mSolutions may be longer because it is the builder's doubled
     * buffer.
     */
    private final int mSize;
    private final Solution[] mSolutions;
    private final SolutionComparator mComparator;

    private ArraySolutionSequence(Solution[] theSolutions, int theSize, SolutionComparator theSolutionComparator) {
        mSolutions = theSolutions;
        mComparator = theSolutionComparator;
        mSize = theSize;
    }

    public boolean isEmpty() {
        return mSize == 0;
    }

    public long size() {
        return mSize;
    }

    /**
     * Nulls every slot so the solutions can be collected; size() still reports the old count
     * afterwards.
     */
    public void close() throws OperatorException {
        Arrays.fill(mSolutions, null);
    }

    public SkippingIterator<Solution> iterator() {
        // Bounded by mSize so unused trailing slots are never visited; the comparator lets the
        // iterator skip forward in sort order.
        return SkippingIterators.forArray(mSolutions, 0, mSize, mComparator);
    }

    public static SolutionSequence.SortedBuilder builder(final SolutionComparator theComparator) {
        // Starts at 16 slots, which must be nonzero because growth doubles the current length.
        return new ArraySolutionSequenceBuilder(theComparator, 16);
    }

    public static SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> factory(final SolutionComparator theComparator) {
        return theHook -> ArraySolutionSequence.builder(theComparator);
    }

    private static final class ArraySolutionSequenceBuilder implements SolutionSequence.SortedBuilder {

        private final SolutionComparator mSolutionComparator;
        private Solution[] mSolutions;
        private int mSize = 0;

        ArraySolutionSequenceBuilder(SolutionComparator theComparator, int theExpectedCapacity) {
            mSolutionComparator = theComparator;
            mSolutions = new Solution[theExpectedCapacity];
            mSize = 0;
        }


        @Override
        public long size() {
            return mSize;
        }

        @Override
        public boolean add(Solution theSolution) throws OperatorException {
            // When full, capacity doubles: 16 to 32 to 64, so n adds cost about log2(n/16) copies.
            if (mSolutions.length == mSize) {
                mSolutions = Arrays.copyOf(mSolutions, mSize << 1);
            }
            mSolutions[mSize++] = theSolution;
            return true;
        }

        @Override
        public void close() throws OperatorException {
            mSolutions = null;
        }

        @Override
        public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
            // Sorts only the first mSize entries, then passes the array itself, not a copy, to the
            // sequence.
            new Sorter.QuickSorter(mSolutionComparator).sort(mSolutions, 0, mSize);
            return new ArraySolutionSequence(mSolutions, mSize, mSolutionComparator);
        }
    }
}

/*
 * Keeps solutions in an array sorted by a SolutionComparator and iterates them through a skipping
 * iteration that uses the same comparator. The builder gathers solutions in a list and sorts them
 * once in build, and the factory hands out a fresh builder on each call. Membership is checked by
 * a linear scan rather than through the sort order.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Sorter;
import com.selrobex.common.collect.SkippingIteration;
import com.selrobex.common.collect.SkippingIterations;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;

public final class ArraySolutionSequence implements SolutionSequence.SortedSolutionSequence {

    /**
     * The array of solutions
     */
    private final Solution[] mSolutions;

    private final SolutionComparator mComparator;

    /**
     * The array is used as given; skipping iteration relies on it already being in comparator
     * order, which the builder's build sorts into.
     */
    public ArraySolutionSequence(final Solution[] theSolutions, final SolutionComparator theSolutionComparator) {
        mSolutions = theSolutions;
        mComparator = theSolutionComparator;
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        for (Solution aSoln : mSolutions) {
            if (aSoln.equals(theSolution)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isEmpty() {
        return mSolutions.length == 0;
    }

    @Override
    public long size() {
        return mSolutions.length;
    }

    /**
     * Clears every slot to null but keeps the length, so size and isEmpty report the same values
     * afterwards.
     */
    @Override
    public void close() throws OperatorException {
        // Set everything to null
        Arrays.fill(mSolutions, null);
    }

    @Override
    public SkippingIteration<Solution, OperatorException> iteration() throws OperatorException {
        return SkippingIterations.forArray(mSolutions, mComparator);
    }

    public static SolutionSequence.SortedBuilder builder(SolutionComparator theComparator) {
        return new ArraySolutionSequenceBuilder(theComparator);
    }

    /**
     * Each get call creates a new builder, so builders are never shared between users of the
     * factory.
     */
    public static SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> factory(final SolutionComparator theComparator) {
        return new SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder>() {
            @Override
            public SolutionSequence.SortedBuilder get() {
                return builder(theComparator);
            }
        };
    }

    private static final class ArraySolutionSequenceBuilder implements SolutionSequence.SortedBuilder {

        private final SolutionComparator mSolutionComparator;

        /**
         * Guava's ImmutableList builder rejects null solutions at add time.
         */
        private ImmutableList.Builder<Solution> mBuilder = ImmutableList.builder();

        public ArraySolutionSequenceBuilder(final SolutionComparator theComparator) {
            mSolutionComparator = theComparator;
        }

        @Override
        public SolutionSequence.SortedBuilder add(final Solution theSolution) throws OperatorException {
            mBuilder.add(theSolution);
            return this;
        }

        @Override
        public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
            ImmutableList<Solution> aList = mBuilder.build();

            // The list is copied into a fresh array, so sorting leaves the list untouched.
            Solution[] aSolutions = aList.toArray(new Solution[aList.size()]);

            // Sorts the whole array in place, from index 0 up to its length.
            new Sorter.QuickSorter<Solution>(mSolutionComparator)
                    .sort(aSolutions, 0, aSolutions.length);

            return new ArraySolutionSequence(aSolutions, mSolutionComparator);
        }

        @Override
        public void close() throws OperatorException {
            // release the Builder
            mBuilder = null;
        }
    }
}

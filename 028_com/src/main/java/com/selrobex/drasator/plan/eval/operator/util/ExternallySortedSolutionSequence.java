/*
 * Presents a SolutionSequence as sorted on the column at index mSortKey without sorting anything:
 * the stored order is whatever order the solutions were added in. Size, emptiness and close pass
 * through to the wrapped sequence. Its iterator compares solutions by the value at the sort key
 * and seeks a target by scanning forward. The builder collects solutions through an ordinary
 * builder and wraps the result.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

import java.util.Comparator;

public class ExternallySortedSolutionSequence implements SolutionSequence.SortedSolutionSequence {

    private final SolutionSequence mSequence;
    private final int mSortKey;

    private ExternallySortedSolutionSequence(SolutionSequence mmSeq, int theSortKey) {
        this.mSequence = mmSeq;
        this.mSortKey = theSortKey;
    }

    @Override
    public boolean isEmpty() {
        return mSequence.isEmpty();
    }

    @Override
    public long size() {
        return mSequence.size();
    }

    @Override
    public void close() throws OperatorException {
        mSequence.close();
    }

    @Override
    public SkippingIterator<Solution> iterator() {
        // Every call opens a new iterator over the wrapped sequence, and each one keeps its own
        // position.
        return new AbstractSkippingIterator<Solution>(Comparator.comparing(s -> s.get(mSortKey))) {

            private CloseableIterator<Solution> iterator = mSequence.iterator();

            @Override
            protected Solution computeNext() {
                return iterator.hasNext() ? iterator.next() : endOfData();
            }

            @Override
            protected Solution computeSkipTo(Solution target) {
                final Comparator<Solution> cmp = comparator();

                // advance until reaching a solution not less than the target
                Solution solution;
                // This is a linear scan that stops at the first solution not less than the target,
                // or at null once the data ends. For example, with keys 1, 3, 5 and a target key
                // of 4, it consumes 1 and 3 and returns 5.
                while ((solution = computeNext()) != null && cmp.compare(solution, target) < 0) {
                }
                return solution;
            }

            // Reset reopens the underlying iterator so that iteration restarts from the first
            // stored solution.
            protected void performReset() {
                iterator.close();
                iterator = mSequence.iterator();
            }

            // Only the underlying iterator is closed here; the sequence stays open until the outer
            // close.
            @Override
            public void close() {
                iterator.close();
            }
        };
    }

    /**
     * Adds go straight to the wrapped builder in arrival order. The sort key is only attached when
     * the sequence is built.
     */
    private static class Builder implements SolutionSequence.SortedBuilder {
        private final SolutionSequence.Builder mBuilder;
        private final int mSortKey;

        Builder(SolutionSequence.Builder theBuilder, int theSortKey) {
            mBuilder = theBuilder;
            mSortKey = theSortKey;
        }

        @Override
        public void close() throws OperatorException {
            mBuilder.close();
        }

        @Override
        public long size() {
            return mBuilder.size();
        }

        @Override
        public boolean add(Solution theSolution) throws OperatorException {
            return mBuilder.add(theSolution);
        }

        @Override
        public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
            final SolutionSequence seq = mBuilder.build();
            // An empty result becomes the shared empty sequence rather than a wrapper around an
            // empty one.
            return seq.isEmpty()
                    ? SolutionSequences.empty()
                    : new ExternallySortedSolutionSequence(seq, mSortKey)
                    ;
        }

    }

    public static SolutionSequence.SortedBuilder builder(SolutionSequence.Builder b, int sortKey) {
        return new Builder(b, sortKey);
    }
}

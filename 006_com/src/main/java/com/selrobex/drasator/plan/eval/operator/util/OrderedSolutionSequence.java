/*
 * Holds solutions in a fixed order set by ORDER BY keys. The builder turns each added Solution
 * into an OrderableSolution using the mappings and ordering, and collects them in a list. build
 * sorts that list once with OrderableSolutionComparator and hands the same list to a new sequence.
 * The sequence walks the list in that order and unwraps each entry back to its plain Solution.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public final class OrderedSolutionSequence implements SolutionSequence {

    private final List<OrderableSolution> mSolutions;

    public OrderedSolutionSequence(final List<OrderableSolution> theSolutions) {
        mSolutions = theSolutions;
    }

    @Override
    public Iteration<Solution, OperatorException> iteration() throws OperatorException {
        // Iteration follows list order, so solutions come out in the order fixed when the sequence
        // was built.
        return Iterations.transform(Iterations.toIteration(mSolutions.iterator()), new Function<OrderableSolution, Solution>() {
            @Override
            public Solution apply(final OrderableSolution input) {
                return input.solution();
            }
        });
    }

    @Override
    public boolean contains(final Solution theSolution) throws OperatorException {
        // Linear scan comparing unwrapped solutions with equals, so cost grows with the number of
        // solutions.
        for (OrderableSolution aSoln : mSolutions) {
            if (aSoln.solution().equals(theSolution)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isEmpty() {
        return mSolutions.isEmpty();
    }

    @Override
    public long size() {
        return mSolutions.size();
    }

    /**
     * Holds nothing beyond an in-memory list, so there is nothing to release.
     */
    @Override
    public void close() throws OperatorException {
        //no-op
    }

    public static Builder builder(final MappingDictionary theMappings, final List<OrderBy> theOrdering) {
        return new OrderableSolutionSequenceBuilder(theMappings, theOrdering);
    }

    public static final class OrderableSolutionSequenceBuilder implements Builder {
        private final List<OrderBy> mOrdering;

        private final Function<Solution, OrderableSolution> mTransformer;

        /**
         * build passes this list itself to the sequence without copying, so solutions added after
         * build would show up in that sequence after the sorted ones.
         */
        private final List<OrderableSolution> mList = Lists.newArrayList();

        public OrderableSolutionSequenceBuilder(final MappingDictionary theMappings, final List<OrderBy> theOrdering) {
            mOrdering = theOrdering;
            mTransformer = OrderableSolution.transform(theMappings, theOrdering);
        }

        @Override
        public Builder add(final Solution theSolution) throws OperatorException {
            mList.add(mTransformer.apply(theSolution));

            return this;
        }

        @Override
        public SolutionSequence build() throws OperatorException {
            // Sorting happens only here, so ordering cost is paid once per build. Collections.sort
            // is stable, so solutions equal on every key keep their insertion order.
            Collections.sort(mList, new OrderableSolutionComparator(mOrdering));

            return new OrderedSolutionSequence(mList);
        }

        @Override
        public void close() throws OperatorException {
            //no-op
        }
    }
}

package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.ResettableIterators;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Iterator;

/**
 * An implementation of {@link GroupifyAlgorithm} applicable to an unsorted {@link SolutionSequence}.
 * <p>
 * This implementation groups eagerly by fully buffering (most likely, in memory) the underlying solution sequence.
 *
 * @param <I> an {@link Iterator} over a {@link SolutionSequence} containing potentially duplicate solutions
 * @param <B> the type of {@link SolutionSequence} to produce as groups
 *
 * @see EagerSortedGroupify
 */
class EagerUnsortedGroupify<I extends Iterator<Solution>, B extends SolutionSequence.Builder>
        extends TrackableAlgorithm<I> {

    private final SolutionSequence.BuilderFactory<B> mGroupBuilderFactory;

    EagerUnsortedGroupify(SolutionSequence.BuilderFactory<B> theGroupBuilderFactory, OperationTracker theTracker) {
        super(theTracker);
        mGroupBuilderFactory = theGroupBuilderFactory;
    }

    @Override
    public ResettableIterator<Solution> groupify(I theArg) throws OperatorException {
        // Empty input returns at once, and no builder is created.
        if (!theArg.hasNext()) {
            return SkippingIterators.emptyIterator();
        }

        SolutionSequence aGroupedSequence;
        // The builder is closed when this block ends, but the built sequence stays open until the
        // returned iterator is closed.
        try (B aBuilder = mGroupBuilderFactory.get(mTracker)) {
            // The whole input is consumed here, before any group is returned.
            theArg.forEachRemaining(aBuilder::add);
            aGroupedSequence = aBuilder.build();
        }

        return ResettableIterators.fromIterable(aGroupedSequence, aGroupedSequence::close);
    }
}

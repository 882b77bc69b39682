package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

/**
 * An implementation of {@link GroupifyAlgorithm} applicable to a {@link SolutionSequence} sorted on a single sort variable.
 * <p>
 * This implementation groups eagerly, does this continuously and with bounded memory if the underlying data set on which we work
 * is sorted physically on disk (or we fully depend on an index whose traversal is sorted)
 *
 * @param <I> a {@link SkippingIterator} over a {@link SolutionSequence} containing potentially duplicate solutions
 * @param <B> the type of {@link SolutionSequence} to produce as groups
 *
 * @see EagerUnsortedGroupify
 */
class EagerSortedGroupify<I extends SkippingIterator<Solution>, B extends SolutionSequence.ResettableBuilder>
        extends TrackableAlgorithm<I>
        implements SortedGroupifyAlgorithm<I> {

    private final SolutionSequence.BuilderFactory<B> mGroupBuilderFactory;

    private final int mSortVarIndex;

    EagerSortedGroupify(SolutionSequence.BuilderFactory<B> theGroupBuilderFactory, int theSortVarIndex, OperationTracker theTracker) {
        super(theTracker);
        mSortVarIndex = theSortVarIndex;
        mGroupBuilderFactory = theGroupBuilderFactory;
    }

    @Override
    public ResettableIterator<Solution> groupify(I theArg) throws OperatorException {
        return getSortedGroupIteration(theArg);
    }

    private SkippingIterator<Solution> getSortedGroupIteration(I theArg) {
        return new AbstractSkippingIterator<Solution>(new SolutionComparator(mSortVarIndex)) {

            private CloseableIterator<Solution> mCurrentBatchIteration = SolutionSequences.empty().iterator();

            private SolutionSequence mCurrentBatch = SolutionSequences.empty();

            private Solution mNextBatchFirstSolution = null;

            // One builder serves every batch of this iterator. endBatch resets it and close
            // releases it.
            private B mResettableBuilder = mGroupBuilderFactory.get(mTracker);

            @Override
            protected Solution computeNext() throws OperatorException {
                if (mCurrentBatchIteration.hasNext()) {
                    return mCurrentBatchIteration.next();
                }

                // The finished batch must be closed and the builder reset before refilling, or the
                // next batch would still hold the previous group.
                endBatch();
                mNextBatchFirstSolution = computeBatch(mNextBatchFirstSolution);
                // An empty batch here means the input is exhausted and no solution was held back.
                if (!mCurrentBatchIteration.hasNext()) {
                    return endOfData();
                }
                return mCurrentBatchIteration.next();
            }

            /**
             * Computes and sets the resettable builder, returns the current 'next' solution (actually belonging to the following batch)
             */
            private Solution computeBatch(Solution theFirstSolution) throws OperatorException {
                try {
                    // Long.MAX_VALUE is a start value that no later value can exceed, so with no
                    // held solution the first input solution always joins the batch and sets its
                    // sort value.
                    long aSortVarValue = Long.MAX_VALUE;
                    if (theFirstSolution != null) {
                        mResettableBuilder.add(theFirstSolution);
                        aSortVarValue = theFirstSolution.get(mSortVarIndex);
                    }

                    while (theArg.hasNext()) {
                        Solution aNext = theArg.next();
                        long aNextSortVarValue = aNext.get(mSortVarIndex);
                        // A batch ends only at a strictly greater sort value. Equal values stay in
                        // the batch, and the first greater solution is held back to start the next
                        // batch.
                        if (aNextSortVarValue > aSortVarValue) {
                            //sorted assumed 
                            return aNext;
                        }

                        mResettableBuilder.add(aNext);
                        aSortVarValue = aNextSortVarValue;
                    }

                    return null;
                } finally {
                    // This runs in finally, so the current batch and its iterator match the
                    // builder's content even when reading the input throws.
                    mCurrentBatch = mResettableBuilder.buildFlyweight();
                    mCurrentBatchIteration = mCurrentBatch.iterator();
                }
            }

            @Override
            protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
                if (mCurrentBatchIteration.hasNext()) {
                    Solution aNextInBatch = mCurrentBatchIteration.next();
                    if (comparator().compare(aNextInBatch, theTarget) >= 0) {
                        return aNextInBatch;
                    }
                }

                // The solution taken from the batch, if any, is below the target, so the rest of
                // the batch is dropped; a batch already read to its end is ended too.
                endBatch();

                // A held-back solution already at or past the target starts the next batch
                // directly. Skipping the input here would pass over it.
                if (mNextBatchFirstSolution != null && comparator().compare(mNextBatchFirstSolution, theTarget) >= 0) {
                    //the pre-aggregated next solution is >= of theTarget, using it
                    mNextBatchFirstSolution = computeBatch(mNextBatchFirstSolution);
                    return computeNext();
                }

                // Otherwise any held-back solution is discarded, and the input is skipped so the
                // next batch starts at or after the target.
                mNextBatchFirstSolution = theArg.skipTo(theTarget);
                if (mNextBatchFirstSolution == null) {
                    return null;
                }

                //initialize batch and iterate
                mNextBatchFirstSolution = computeBatch(mNextBatchFirstSolution);
                return computeNext();
            }

            @Override
            protected void performReset() throws OperatorException {
                // Resetting the input also clears the batch, the builder and the held-back
                // solution, so grouping restarts from the first input solution.
                theArg.reset();
                endBatch();
                mCurrentBatch = SolutionSequences.empty();
                mNextBatchFirstSolution = null;
            }

            private void endBatch() {
                mCurrentBatch.close();
                mCurrentBatchIteration.close();
                mResettableBuilder.reset();
            }

            @Override
            public void close() throws OperatorException {
                mCurrentBatch.close();
                mCurrentBatchIteration.close();
                mResettableBuilder.close();
                super.close();
            }
        };
    }
}

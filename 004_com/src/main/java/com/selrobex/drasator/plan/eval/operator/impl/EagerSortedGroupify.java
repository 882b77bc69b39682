/*
 * Splits a stream of solutions, read in ascending order of one variable, into batches that share
 * that variable's value, and replays each batch from a buffer. Each batch is collected in one
 * reusable builder and then iterated. The first solution with a larger value is held back as the
 * seed of the next batch. computeNext drains the current batch before it builds the next.
 * computeSkipTo can jump the source forward with skipTo when the target lies past the held seed.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

class EagerSortedGroupify<I extends SkippingIterator<Solution>, B extends SolutionSequence.ResettableBuilder> extends CancellableAlgorithm<I> implements SortedGroupifyAlgorithm<I> {

	private final SolutionSequence.BuilderFactory<B> mGroupBuilderFactory;

	private final int mSortVarIndex;

	/**
	 * Eager sorted groupify is an algorithm that partitions the solution set into sub batches having the same
	 * value of the variable provided by <em>theSortVarIndex</em>
	 * @param theGroupBuilderFactory the group factory
	 * @param theSortVarIndex the sort variable
	 */
	EagerSortedGroupify(SolutionSequence.BuilderFactory<B> theGroupBuilderFactory,
	                    int theSortVarIndex,
	                    CancelHook theHook) {
		super(theHook);
		mSortVarIndex = theSortVarIndex;
		mGroupBuilderFactory = theGroupBuilderFactory;
	}

	@Override
	public ResettableIterator<Solution> groupify(I theArg)
			throws OperatorException {
		return getSortedGroupIteration(theArg);
	}

	private SkippingIterator<Solution> getSortedGroupIteration(final I theArg) {

		return new AbstractSkippingIterator<Solution>(new SolutionComparator(mSortVarIndex)) {

			private CloseableIterator<Solution> mCurrentBatchIteration = SolutionSequences.empty().iterator();
			private SolutionSequence mCurrentBatch = SolutionSequences.empty();
			private Solution mNextBatchFirstSolution = null;
			// One builder serves every batch; endBatch resets it and close releases it.
			private B mResettableBuilder = mGroupBuilderFactory.get(mCancelHook);

			@Override
			protected Solution computeNext()
					throws OperatorException {

				if (mCurrentBatchIteration.hasNext()) {
					return mCurrentBatchIteration.next();
				}

				// The old batch must be closed and the builder reset before computeBatch adds to
				// it, or the new batch would also hold the previous one's solutions.
				endBatch();

				mNextBatchFirstSolution = computeBatch(mNextBatchFirstSolution);

				if (!mCurrentBatchIteration.hasNext()) {
					return endOfData();
				}
				else {
					return mCurrentBatchIteration.next();
				}
			}

			// Returns the solution that starts the next batch, or null once the source is
			// exhausted. With sort values 3, 3, 5 and no seed, it adds both 3s, returns the
			// solution holding 5 and leaves a two-element batch.
			private Solution computeBatch(Solution theFirstSolution)
					throws OperatorException {
				try {
					// With no seed, Long.MAX_VALUE means the first solution read can never end the
					// batch, so it is always added and sets the value to compare against.
					long aSortVarValue = Long.MAX_VALUE;
					if (theFirstSolution != null) {
						mResettableBuilder.add(theFirstSolution);
						aSortVarValue = theFirstSolution.get(mSortVarIndex);
					}

					while (theArg.hasNext()) {
						final Solution aNext = theArg.next();
						final long aNextSortVarValue = aNext.get(mSortVarIndex);
						// Only a strictly greater value closes the batch; an equal or smaller
						// value joins it.
						if (aNextSortVarValue > aSortVarValue) {
							return aNext;
						}

						mResettableBuilder.add(aNext);
						aSortVarValue = aNextSortVarValue;
					}
					return null;
				}
				finally {
					// Building in finally makes the collected solutions the current batch even
					// when the loop returns early with the next seed or throws.
					mCurrentBatch = mResettableBuilder.buildFlyweight();
					mCurrentBatchIteration = mCurrentBatch.iterator();
				}
			}

			@Override
			protected Solution computeSkipTo(Solution theTarget)
					throws OperatorException {
				if (mCurrentBatchIteration.hasNext()) {
					// Only one element of the current batch is compared with the target; if it
					// falls short, the rest of the batch is dropped.
					Solution aNextInBatch = mCurrentBatchIteration.next();
					if (comparator().compare(aNextInBatch, theTarget) >= 0) {
						return aNextInBatch;
					}
				}
				// The current batch ends here, also when it was already read to its end.
				endBatch();

				// If the held seed already reaches the target, its batch is built from the seed
				// without calling the source's skipTo.
				if (mNextBatchFirstSolution != null && comparator().compare(mNextBatchFirstSolution, theTarget) >= 0) {
					mNextBatchFirstSolution = computeBatch(mNextBatchFirstSolution);
					return computeNext();
				}

				// Otherwise the source skips to the target, and the solution it lands on seeds the
				// new batch; null means nothing is left.
				mNextBatchFirstSolution = theArg.skipTo(theTarget);

				if (null == mNextBatchFirstSolution) {
					return null;
				}

				mNextBatchFirstSolution = computeBatch(mNextBatchFirstSolution);

				return computeNext(); // wasteful, but easier to write
			}

			// The source is reset and the held seed dropped, so grouping starts again from the
			// first solution.
			@Override
			protected void performReset()
					throws OperatorException {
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

			// Unlike endBatch, this closes the builder instead of resetting it.
			@Override
			public void close()
					throws OperatorException {
				mCurrentBatch.close();
				mCurrentBatchIteration.close();
				mResettableBuilder.close();
				super.close();
			}
		};
	}
}

/*
 * Removes duplicate solutions from input in any order by passing each one through a
 * DistinctSolutionsFilter and emitting only its first occurrence. Because the input is not sorted,
 * the filter keeps everything seen until reset or close, and skipping is refused.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.operator.CancelHook;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * Performs deduplication on unsorted input in a lazy fashion.
 */
class LazyUnsortedGroupify<I extends SkippingIterator<Solution>> extends CancellableAlgorithm<I> {

	private final DistinctSolutionsFilterFactory mFilterFactory;


	LazyUnsortedGroupify(DistinctSolutionsFilterFactory theFilterFactory, CancelHook theHook) {
		super(theHook);
		mFilterFactory = theFilterFactory;
	}


	@Override
	public ResettableIterator<Solution> groupify(I theArg) throws OperatorException {

		return createIteration(theArg);
	}

	private SkippingIterator<Solution> createIteration(final I theArg) {
		return new AbstractSkippingIterator<Solution>(theArg.comparator()) {

			private DistinctSolutionsFilter mFilter = mFilterFactory.create(mCancelHook);
			private boolean mBuilderClosed = false;


			@Override
			protected Solution computeNext() throws OperatorException {
				while (theArg.hasNext()) {
					Solution aNext = theArg.next();
					// add decides whether the solution is new; repeats are consumed and the loop
					// moves on.
					if (mFilter.add(aNext)) {
						return aNext;
					}
				}

				return endOfData();
			}

			@Override
			protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
				// Skipping relies on sorted order, which this input does not guarantee.
				throw new IllegalStateException("Cannot use skipping for unsorted iteration");
			}

			protected void performReset() throws OperatorException {
				theArg.reset();
				// The filter is reset along with the input so a replay emits the same solutions
				// again.
				mFilter.reset();
			}

			@Override
			public void close() throws OperatorException {
				// The flag makes the filter close only once even if close is called more than
				// once.
				if (!mBuilderClosed) {
					mFilter.close();
					mBuilderClosed = true;
				}
				super.close();
			}
		};
	}

}

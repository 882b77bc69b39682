/*
 * Removes duplicate solutions from an unsorted input, returning each solution the filter accepts
 * and pulling past rejected ones. One filter spans the whole stream and is reset only together
 * with the input; skipping is refused.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

class LazyUnsortedGroupify<I extends SkippingIterator<Solution>> extends TrackableAlgorithm<I> {

	private final DistinctSolutionsFilterFactory mFilterFactory;

	LazyUnsortedGroupify(DistinctSolutionsFilterFactory theFilterFactory, OperationTracker theTracker) {
		super(theTracker);
		mFilterFactory = theFilterFactory;
	}

	@Override
	public ResettableIterator<Solution> groupify(I theArg) throws OperatorException {
		return createIteration(theArg);
	}

	private SkippingIterator<Solution> createIteration(final I theArg) {
		return new AbstractSkippingIterator<Solution>(theArg.comparator()) {

			private DistinctSolutionsFilter mFilter = mFilterFactory.create(LazyUnsortedGroupify.this.mTracker);
			private boolean mBuilderClosed = false;

			@Override
			protected Solution computeNext() throws OperatorException {
				Solution aNext;
				boolean aAdded;

				do {
					if (!theArg.hasNext()) {
						return endOfData();
					}

					aNext = theArg.next();

					// The loop ends only when the filter accepts a solution or the input runs out,
					// so rejected duplicates are never returned.
					aAdded = mFilter.add(aNext);
				}
				while (!aAdded);

				return aNext;
			}

			@Override
			protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
				// This is unsorted iteration, so fail fast if we try to skip
				throw new IllegalStateException("Cannot use skipping for unsorted iteration");
			}

			// Input and filter are reset together so the filter starts over along with the stream.
			protected void performReset() throws OperatorException {
				theArg.reset();
				mFilter.reset();
			}

			@Override
			public void close() throws OperatorException {
				// The flag closes the filter only on the first close call, while the inherited
				// close still runs every time.
				if (!mBuilderClosed) {
					mFilter.close();
					mBuilderClosed = true;
				}
				super.close();
			}
		};
	}
}

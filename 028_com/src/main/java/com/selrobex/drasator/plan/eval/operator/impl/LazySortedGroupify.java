/*
 * Removes duplicate solutions from an input sorted on one key variable, handing each accepted
 * solution on as it is pulled. Duplicates are tracked only within a run of equal key ids: when the
 * key id rises, the distinct-solution filter is offered a reset through mayReset. A skip to a
 * target in a later group is passed to the input's skipTo.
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

class LazySortedGroupify<I extends SkippingIterator<Solution>> extends TrackableAlgorithm<I> implements SortedGroupifyAlgorithm<I> {

	private final DistinctSolutionsFilterFactory mFilterFactory;
	private final int mSortKey;

	LazySortedGroupify(DistinctSolutionsFilterFactory theFilterFactory, int theSortKey, OperationTracker theTracker) {
		super(theTracker);
		mFilterFactory = theFilterFactory;
		mSortKey = theSortKey;
	}

	@Override
	public ResettableIterator<Solution> groupify(I theArg) throws OperatorException {
		return createIteration(theArg);
	}

	private SkippingIterator<Solution> createIteration(final I theArg) {
		return new AbstractSkippingIterator<Solution>(theArg.comparator()) {

			private DistinctSolutionsFilter mFilter = mFilterFactory.create(LazySortedGroupify.this.mTracker);
			// Starts at Long.MIN_VALUE so the first solution opens a new group, unless its key id
			// is that value itself.
			private long mCurrentSortValue = Long.MIN_VALUE;

			@Override
			protected Solution computeNext() throws OperatorException {
				Solution aNext;
				boolean aAdded;

				do {
					if (!theArg.hasNext()) {
						return endOfData();
					}

					aNext = theArg.next();
					long aSortKeyValue = aNext.get(mSortKey);
					// For key ids 3, 3, 5 the second 3 is checked against the first, while 5
					// triggers mayReset before it is added.
					if (aSortKeyValue > mCurrentSortValue) {
						mFilter.mayReset();
					}
					mCurrentSortValue = aSortKeyValue;

					aAdded = mFilter.add(aNext);
				}
				while (!aAdded);

				return aNext;
			}

			@Override
			protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
				// easy but incomplete solution: just seek underlying
				// iterator, and discard until we reach that point
				if (theTarget.get(mSortKey) > mCurrentSortValue) {
					Solution aSkippedTo = theArg.skipTo( theTarget );
					mFilter.mayReset();
					if (aSkippedTo != null) {
						// The solution reached by the skip is registered with the filter and
						// returned without a duplicate check.
						mFilter.add( aSkippedTo);
						mCurrentSortValue = aSkippedTo.get(mSortKey);
						return aSkippedTo;
					}
					else {
						return endOfData();
					}
				}
				else {
					// A target in the current group does not move the input; the next accepted
					// solution is returned instead.
					assert(theTarget.get(mSortKey) == mCurrentSortValue);
					return computeNext();
				}
			}

			protected void performReset() throws OperatorException {
				theArg.reset();
				mFilter.reset();
				mCurrentSortValue = Long.MIN_VALUE;
			}

			@Override
			public void close() throws OperatorException {
				mFilter.close();
				super.close();
			}
		};
	}
}

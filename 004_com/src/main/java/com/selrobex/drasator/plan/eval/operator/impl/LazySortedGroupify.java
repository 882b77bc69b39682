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
 * Performs deduplication on sorted input in a lazy fashion.
 */
class LazySortedGroupify<I extends SkippingIterator<Solution>> extends CancellableAlgorithm<I> implements SortedGroupifyAlgorithm<I> {

	private final DistinctSolutionsFilterFactory mFilterFactory;
    private final int mSortKey;


	LazySortedGroupify(DistinctSolutionsFilterFactory theFilterFactory, int theSortKey, CancelHook theHook) {
        super(theHook);
        mFilterFactory = theFilterFactory;
		mSortKey = theSortKey;
	}

	@Override
	public ResettableIterator<Solution> groupify(I theArg) throws OperatorException {

		return createIteration(theArg);
	}

	private SkippingIterator<Solution> createIteration(final I theArg) {
		return new AbstractSkippingIterator<Solution>(theArg.comparator()) {

			private DistinctSolutionsFilter mFilter = mFilterFactory.create(mCancelHook);
			// Long.MIN_VALUE makes the first solution always open a new group.
			private long mCurrentSortValue = Long.MIN_VALUE;

			@Override
			protected Solution computeNext() throws OperatorException {
				while (theArg.hasNext()) {
					Solution aNext = theArg.next();
					long aSortKeyValue = aNext.get(mSortKey);
					// Duplicates in sorted input can only share a sort key, so the filter only
					// needs to hold the current group.
					if (aSortKeyValue > mCurrentSortValue) {
						// this is a new group
						// Since the input is sorted, we do not need to store the
						// distinct rows between the equal keys. We can just forget them
						mFilter.mayReset();
					}
					mCurrentSortValue = aSortKeyValue;
					if (mFilter.add(aNext)) {
						return aNext;
					}
					// otherwise try again with the next
				}
				return endOfData();
			}

			@Override
			protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
				// if the size is less than or equal to the current value, we can do nothing
				if (theTarget.get(mSortKey) > mCurrentSortValue) {
					Solution  aSkippedTo = theArg.skipTo(theTarget);
					// clear the filter (as we have skipped past any previous value
					mFilter.mayReset();
					if (aSkippedTo != null) {
						// add to filter, may not be in there
						mFilter.add(aSkippedTo);
						// set the current sort value so calls to next know where we are
						mCurrentSortValue = aSkippedTo.get(mSortKey);
						return aSkippedTo;
					}
					return endOfData();
				}
				assert theTarget.get(mSortKey) == mCurrentSortValue;
				return computeNext();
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

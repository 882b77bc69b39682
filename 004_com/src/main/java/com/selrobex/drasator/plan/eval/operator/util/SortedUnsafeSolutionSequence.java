/*
 * Holds sorted solutions in an off-heap array list. The builder creates the list on the first add,
 * using the given memory pool and fixed-size serializer, and appends solutions in arrival order.
 * build sorts the list in place with the comparator, once, and wraps it; the resulting sequence
 * iterates it with a skipping iterator using the same comparator and disposes it on close.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.OffHeapArrayList;
import com.selrobex.common.memory.OffHeapLists;
import com.selrobex.drasator.plan.eval.operator.CopyingSolutionSequenceBuilders;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;
import com.google.common.base.Preconditions;

import java.util.Iterator;

/**
 * <p>A sorted solution sequence stored in off-heap memory</p>
 */
public final class SortedUnsafeSolutionSequence implements SolutionSequence.SortedSolutionSequence {

	private final OffHeapArrayList<Solution> mSolutions;
	private final SolutionComparator mSolutionComparator;

	public SortedUnsafeSolutionSequence(OffHeapArrayList<Solution> theSolutions, SolutionComparator theComparator) {
		 mSolutions = theSolutions;
		 mSolutionComparator = theComparator;
	}

	@Override
	public void close() throws OperatorException {
		mSolutions.dispose();
	}

	@Override
	public boolean isEmpty() {
		return mSolutions.isEmpty();
	}

	@Override
	public long size() {
		return mSolutions.size();
	}

	@Override
	public SkippingIterator<Solution> iterator() {
		// Each call returns a new iterator over the same list. The comparator lets the iterator
		// skip through the list by its sort order.
		return new OffHeapObjectListSkippingIterator<>(mSolutions, mSolutionComparator);
	}

	/**
	 * Create a new builder for a sorted off-heap solution sequence
	 */
	public static CopyingSolutionSequenceBuilders.IterableSortedSequenceBuilder builder(MemoryPool thePool, final SolutionComparator theSolutionComparator, FixedSizeSolutionSerializer theSerializer) {
		return new SortedUnsafeSolutionSequenceBuilder(thePool, theSolutionComparator, theSerializer);
	}

	private static final class SortedUnsafeSolutionSequenceBuilder implements CopyingSolutionSequenceBuilders.IterableSortedSequenceBuilder {

		private final SolutionComparator mComparator;
		private final MemoryPool mMemoryPool;
		private boolean mWasBuilt = false;
		private OffHeapArrayList<Solution> mList;
		private final FixedSizeSolutionSerializer mSerializer;

		/**
		 * Create a new {@link SortedUnsafeSolutionSequenceBuilder} with the specified parameters
		 */
		public SortedUnsafeSolutionSequenceBuilder(MemoryPool thePool, final SolutionComparator theSolutionComparator, FixedSizeSolutionSerializer theSerializer) {
			mMemoryPool = thePool;
			mComparator = theSolutionComparator;
			mSerializer = theSerializer;
		}

		@Override
		public Iterator<Solution> iterator() {
			// Before build the list is unsorted, so this iterator yields solutions in insertion
			// order.
			return mList == null
					? SolutionSequences.empty().iterator()
					: new OffHeapObjectListSkippingIterator<>(mList, mComparator);
		}

		@Override
		public long size() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public boolean add(Solution theSolution) {
			if (mList == null) {
				mList = OffHeapArrayList.create(mMemoryPool, mSerializer);
			}

			return mList.add(theSolution);
		}

		@Override
		public SolutionSequence.SortedSolutionSequence build() {
			// mWasBuilt is set before the empty check, so a second build fails even when the first
			// one returned the empty sequence.
			Preconditions.checkState(!mWasBuilt, "Cannot build an off-heap solution sequence multiple times");

			mWasBuilt = true;

			if (mList == null) {
                return SolutionSequences.empty();
            }

			// Sorts the builder's own list in place; the sequence wraps that same list without
			// copying it.
			OffHeapLists.sort(mList, mComparator);

			return new SortedUnsafeSolutionSequence(mList, mComparator);
		}

		@Override
		public void close() throws OperatorException {
			// After build the sequence owns the list and disposes it itself; here only an unbuilt,
			// non-empty list is released.
			if (!mWasBuilt && mList != null) {
				mList.dispose();
			}
		}
	}
}

/*
 * Stores fixed-width solutions in an off-heap list drawn from a memory pool and sorts them once
 * with a comparator when the builder finishes. The builder creates the list on the first add,
 * fixing the serializer to that solution's width, and rejects later solutions of any other width.
 * build sorts the list in place and hands it to the sequence, which then owns it and disposes it
 * on close; if build never ran, the builder's close disposes it instead. Iteration passes the same
 * comparator to a skipping iteration over the sorted list.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.collect.SkippingIteration;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.OffHeapArrayList;
import com.selrobex.common.memory.OffHeapLists;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;
import com.google.common.base.Preconditions;

/**
 * <p>
 * A solution sequence which uses an off-heap list for storage
 * </p>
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
	public boolean contains(Solution theSolution) throws OperatorException {
		return mSolutions.contains(theSolution);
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
	public SkippingIteration<Solution, OperatorException> iteration() throws OperatorException {
		return new OffHeapObjectListSkippingIteration<>(mSolutions, mSolutionComparator);
	}

	public static SolutionSequence.SortedBuilder builder(MemoryPool thePool, SolutionComparator theSolutionComparator) {
		return new SortedUnsafeSolutionSequenceBuilder(thePool, theSolutionComparator);
	}

	private static final class SortedUnsafeSolutionSequenceBuilder implements SolutionSequence.SortedBuilder {
		private final SolutionComparator mComparator;
		private final MemoryPool mMemoryPool;
		private boolean mWasBuilt = false;
		private OffHeapArrayList<Solution> mList;
		/**
		 * Width of every solution in the list, set on the first add; it is not a count of
		 * solutions.
		 */
		private int mSize;

		public SortedUnsafeSolutionSequenceBuilder(MemoryPool thePool, SolutionComparator theSolutionComparator) {
			mMemoryPool = thePool;
			mComparator = theSolutionComparator;
		}

		@Override
		public SolutionSequence.SortedBuilder add(Solution theSolution) {
			if (mList == null) {
				// The serializer is sized once from the first solution, which is why later
				// solutions must share its width.
				mList = OffHeapArrayList.create(mMemoryPool, new SolutionSerializer(theSolution.size()));
				mSize = theSolution.size();
			}
			else if (mSize != theSolution.size()) {
				throw new IllegalArgumentException("Cannot persist solutions of different widths");
			}
			mList.add(theSolution);

			return this;
		}

		@Override
		public SolutionSequence.SortedSolutionSequence build() {
			// The flag is set before the empty check, so even a builder with no solutions cannot
			// be built twice, and a later close frees nothing.
			Preconditions.checkState(!mWasBuilt, "Cannot build an off-heap solution sequence multiple times");
			mWasBuilt = true;

			if (mList == null) {
				return SolutionSequences.emptySorted();
			}

			// This is the only sort; until build the list keeps insertion order.
			OffHeapLists.sort(mList, mComparator);

			return new SortedUnsafeSolutionSequence(mList, mComparator);
		}

		@Override
		public void close() throws OperatorException {
			// After a successful build the list belongs to the returned sequence, so disposing it
			// here would break that sequence.
			if (!mWasBuilt && mList != null) {
				mList.dispose();
			}
		}
	}

}

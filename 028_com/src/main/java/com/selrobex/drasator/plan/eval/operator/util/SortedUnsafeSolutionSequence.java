/*
 * Holds solutions in an off-heap array list allocated from a memory pool and sorts them once, when
 * the builder builds. The builder creates the list on the first add with a fixed-width
 * SolutionSerializer sized to that first solution and rejects any solution of another width. Build
 * sorts the list in place with the SolutionComparator and hands both list and comparator to the
 * sequence, which disposes the list on close; before build, closing the builder disposes it
 * instead.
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
 * A temporary solution sequence which is stored in off heap memory which is sorted via a provided comparator.
 * </p>
 *
 */
public final class SortedUnsafeSolutionSequence implements SolutionSequence.SortedSolutionSequence {
	/**
	 * Already sorted by mSolutionComparator when the builder passes it in.
	 */
	private final OffHeapArrayList<Solution> mSolutions;
	/**
	 * The order the list is sorted in, passed on to the iteration so it can skip through that
	 * ordering.
	 */
	private final SolutionComparator mSolutionComparator;

	public SortedUnsafeSolutionSequence(final OffHeapArrayList<Solution> theSolutions,
	                                    final SolutionComparator theComparator) {
		mSolutions = theSolutions;
		mSolutionComparator = theComparator;
	}

	@Override
	public void close() throws OperatorException {
		// Frees the off-heap memory; the sequence owns the list once built.
		mSolutions.dispose();
	}

	@Override
	public boolean contains(final Solution theSolution) throws OperatorException {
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
		// The iteration reads the list directly using the comparator it was sorted with.
		return new OffHeapObjectListSkippingIteration<Solution>(mSolutions, mSolutionComparator);
	}

	/**
	 * Create a new builder for constructing solution sequences.
	 *
	 * @param thePool
	 * 		the memory pool to allocate the solutions in
	 *
	 * @return the builder
	 */
	public static SolutionSequence.SortedBuilder builder(final MemoryPool thePool, final SolutionComparator theSolutionComparator) {
		return new SortedUnsafeSolutionSequenceBuilder(thePool, theSolutionComparator);
	}

	private static final class SortedUnsafeSolutionSequenceBuilder implements SolutionSequence.SortedBuilder {

		private final SolutionComparator mComparator;
		private final MemoryPool mMemoryPool;
		private boolean mWasBuilt = false;
		/**
		 * Null until the first add; build and close treat null as nothing added.
		 */
		private OffHeapArrayList<Solution> mList;
		private int mSize;

		public SortedUnsafeSolutionSequenceBuilder(final MemoryPool thePool, final SolutionComparator theSolutionComparator) {
			mMemoryPool = thePool;
			mComparator = theSolutionComparator;
		}

		public boolean add(final Solution theSolution) {
			if (mList == null) {
				// The serializer's fixed width comes from the first solution, which is why later
				// widths must match.
				mList = OffHeapArrayList.create(mMemoryPool, new SolutionSerializer(theSolution.size()));
				mSize = theSolution.size();
			}
			else if (mSize != theSolution.size()) {
				throw new IllegalArgumentException("Cannot persist solutions of different widths");
			}

			return mList.add(theSolution);
		}

		public SolutionSequence.SortedSolutionSequence build() {
			// Only one build is allowed; once it is set, close no longer disposes the list.
			Preconditions.checkState(!mWasBuilt, "Cannot build an off-heap solution sequence multiple times");
			mWasBuilt = true;

			if (mList == null) {
				// Nothing was added, so no off-heap memory was allocated and an empty sorted
				// sequence is returned.
				return SolutionSequences.emptySorted();
			}
			else {
				// Sorts the list in place; no extra copy is built.
				OffHeapLists.sort(mList, mComparator);

				return new SortedUnsafeSolutionSequence(mList, mComparator);
			}
		}

		@Override
		public void close() throws OperatorException {
			// handle early termination of iteration, but only if we haven't already been built
			if (!mWasBuilt && mList != null) {
				// Frees the off-heap list when the builder is closed without building.
				mList.dispose();
			}
		}
	}
}

/*
 * Holds solutions in an off-heap collection, in insertion order. The builder creates an off-heap
 * array list on the first add, using the given pool and fixed-size serializer. build wraps that
 * list in a sequence, which then owns it and disposes it on close. Until build, the builder's
 * close releases the list.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.OffHeapArrayList;
import com.selrobex.common.memory.OffHeapCollection;
import com.selrobex.drasator.plan.eval.operator.CopyingSolutionSequenceBuilders;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.google.common.base.Preconditions;

import java.util.Iterator;

/**
 * <p>A solution sequence stored in off-heap memory</p>
 */
public final class UnsafeSolutionSequence implements SolutionSequence {

	private final OffHeapCollection<Solution> mSolutions;

	UnsafeSolutionSequence(OffHeapCollection<Solution> theSolutions) {
		 mSolutions = theSolutions;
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
	public CloseableIterator<Solution> iterator() {
		// Wraps the collection's plain iterator so callers can treat it as a CloseableIterator.
		return CloseableIterator.toCloseable(mSolutions.iterator());
	}

	/**
	 * Create a sequence based on the provided collection of off heap solutions
	 * @param theSolutions the solutions to use to create a sequence
	 * @return a solution sequence from the provided off heap solutions
	 */
	public static UnsafeSolutionSequence of(OffHeapCollection<Solution> theSolutions) {
		return new UnsafeSolutionSequence(theSolutions);
	}

	public static Builder builder(MemoryPool theMemoryPool, FixedSizeSolutionSerializer theSerializer) {
		Preconditions.checkNotNull(theMemoryPool);

		return new Builder(theMemoryPool, theSerializer);
	}

	public static final class Builder implements CopyingSolutionSequenceBuilders.IterableSequenceBuilder {

		private boolean mWasBuilt = false;
		private OffHeapArrayList<Solution> mSolutions;
		private final MemoryPool mMemoryPool;
		private final FixedSizeSolutionSerializer mSerializer;

		Builder(MemoryPool thePool, FixedSizeSolutionSerializer theSerializer) {
			 mMemoryPool = thePool;
			 mSerializer = theSerializer;
		}

		@Override
		public long size() {
			return mSolutions == null ? 0 : mSolutions.size();
		}

		@Override
		public Iterator<Solution> iterator() {
			return mSolutions == null ? SolutionSequences.empty().iterator() : mSolutions.iterator();
		}

		@Override
		public boolean add(Solution theSolution) {
			if (mSolutions == null) {
				mSolutions = OffHeapArrayList.create(mMemoryPool, mSerializer);
			}

			return mSolutions.add(theSolution);
		}

		@Override
		public SolutionSequence build() {
			if (mWasBuilt) {
                throw new IllegalStateException("Cannot build more than once");
            }

			// This return happens before mWasBuilt is set, so build may be called again on a
			// builder that never received a solution.
			if (mSolutions == null) {
				return SolutionSequences.empty();
			}

            mWasBuilt = true;

			return new UnsafeSolutionSequence(mSolutions);
		}

		@Override
		public void close() throws OperatorException {
            // Disposes only when build has not handed the list over; after build, the sequence's
            // close disposes it.
            if (!mWasBuilt && mSolutions != null) {
            	mSolutions.dispose();
            }
		}
	}
}

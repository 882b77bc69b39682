/*
 * Wraps an off-heap collection of solutions as an unordered sequence whose storage is released
 * only by close. The builder lazily creates an off-heap list from the given pool on the first add,
 * with a serializer fixed to that solution's width, and rejects solutions of any other width.
 * build hands the list to the new sequence, which takes over disposing it; a builder that was
 * never built disposes the list on its own close. of wraps an existing collection, so that
 * collection is disposed when the returned sequence is closed.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.common.memory.MemoryPool;
import com.selrobex.common.memory.OffHeapArrayList;
import com.selrobex.common.memory.OffHeapCollection;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.google.common.base.Preconditions;

/**
 * <p>
 * A SolutionSequence which is implemented on top of an off-heap collection.  Generally, this should only be used during temporary
 * processing, since disposing the off-heap resources is a manual operation.
 * </p>
 *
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
	public Iteration<Solution, OperatorException> iteration() throws OperatorException {
		// Yields solutions in the collection's own iterator order; no sorting is applied.
		return Iterations.toIteration(mSolutions.iterator());
	}

	/**
	 * Constructs an UnsafeSolutionSequence of the provided {@code theSolutions}
	 */
	public static UnsafeSolutionSequence of(OffHeapCollection<Solution> theSolutions) {
		return new UnsafeSolutionSequence(theSolutions);
	}

	/**
	 * Creates a {@link com.selrobex.drasator.plan.eval.operator.SolutionSequence.Builder} which builds a {@link com.selrobex.common.memory.OffHeapCollection}-backed {@link com.selrobex.drasator.plan.eval.operator.SolutionSequence}
	 *
	 * @param theMemoryPool  the memory pool from which to make allocations
	 */
	public static UnsafeSolutionSequence.Builder builder(MemoryPool theMemoryPool) {
		Preconditions.checkNotNull(theMemoryPool);
		return new Builder(theMemoryPool);
	}

	public static final class Builder implements SolutionSequence.Builder {
		private boolean mWasBuilt = false;

		private OffHeapArrayList<Solution> mSolutions;
		/**
		 * Width of each solution, taken from the first add; it is not a count of solutions.
		 */
		private int mSize;
		private final MemoryPool mMemoryPool;

		Builder(MemoryPool thePool) {
			mMemoryPool = thePool;
		}

		@Override
		public SolutionSequence.Builder add(Solution theSolution) {
			if (mSolutions == null) {
				mSolutions = OffHeapArrayList.create(mMemoryPool, new SolutionSerializer(theSolution.size()));
				mSize = theSolution.size();
			}
			else if (mSize != theSolution.size()) {
				throw new IllegalArgumentException("Cannot persist solutions of different widths");
			}
			mSolutions.add(theSolution);

			return this;
		}

		@Override
		public SolutionSequence build() {
			if (mWasBuilt) {
				throw new IllegalStateException("Cannot build more than once");
			}

			// The flag is only set after this check, so a builder with no solutions can call build
			// again and gets an empty sequence each time; its close then has nothing to free.
			if (mSolutions == null){
				return SolutionSequences.empty();
			}

			mWasBuilt = true;
			return new UnsafeSolutionSequence(mSolutions);
		}

		@Override
		public void close() throws OperatorException {
			// Once built, the list is owned and disposed by the returned sequence, not by this
			// builder.
			if (!mWasBuilt && mSolutions != null) {
				mSolutions.dispose();
			}
		}
	}
}

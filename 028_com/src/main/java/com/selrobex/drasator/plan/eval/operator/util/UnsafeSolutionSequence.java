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
 * A temporary solution sequence which is stored in off heap memory.
 * </p>
 *
 */
public final class UnsafeSolutionSequence implements SolutionSequence {
	private final OffHeapCollection<Solution> mSolutions;

	/**
	 * Takes ownership of the collection. close() disposes it.
	 */
	UnsafeSolutionSequence(final OffHeapCollection<Solution> theSolutions) {
		mSolutions = theSolutions;
	}

	@Override
	public void close() throws OperatorException {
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
	public Iteration<Solution, OperatorException> iteration() throws OperatorException {
		return Iterations.toIteration(mSolutions.iterator());
	}

	public static UnsafeSolutionSequence of(OffHeapCollection<Solution> theSolutions) {
		return new UnsafeSolutionSequence(theSolutions);
	}

	/**
	 * Create a new builder for constructing solution sequences.
	 *
	 * @param thePool
	 * 		the memory pool to allocate the solutions in
	 *
	 * @return the builder
	 */
	public static Builder builder(final MemoryPool thePool) {
		// A null pool is rejected here rather than on the first add().
		Preconditions.checkNotNull(thePool);
		return new Builder(thePool);
	}

	/**
	 * <p>
	 * The builder for constructing unsafe solution sequences
	 * </p>
	 *
	 */
	public static final class Builder implements SolutionSequence.Builder {

		/**
		 * Flag indicating if this builder has created a SolutionSequence.
		 */
		private boolean mWasBuilt = false;
		/**
		 * The backing list of solutions
		 */
		private OffHeapArrayList<Solution> mSolutions;


		/**
		 * The size of the solutions in the list
		 */
		private int mSize;

		/**
		 * The pool to allocate the solutions in
		 */
		private final MemoryPool mMemoryPool;

		/**
		 * Create a new builder.
		 *
		 * @param thePool
		 * 		the memory pool to allocate the solutions in
		 */
		Builder(final MemoryPool thePool) {
			mMemoryPool = thePool;
		}


		@Override
		public boolean add(final Solution theSolution) {
			if (mSolutions == null) {
				// The list is allocated in the pool on the first add. Its serializer is fixed to
				// that solution's width.
				mSolutions = OffHeapArrayList.create(mMemoryPool, new SolutionSerializer(theSolution.size()));
				mSize = theSolution.size();
			}
			else if (mSize != theSolution.size()) {
				throw new IllegalArgumentException("Cannot persist solutions of different widths");
			}

			return mSolutions.add(theSolution);
		}

		/**
		 * Build a new solution sequence from the provided solutions.
		 *
		 * @return a solution sequence containing the provided solutions.
		 */
		public SolutionSequence build() {

			// If nothing was added, build() returns an empty sequence without setting the built
			// flag, so it may be called again.
			if (mWasBuilt) {
				throw new IllegalStateException("Cannot build more than once");
			}
			if (mSolutions == null) {
				return SolutionSequences.empty();
			}
			// Set only once the list is handed over, so close() stops disposing it.
			mWasBuilt = true;

			return new UnsafeSolutionSequence(mSolutions);
		}

		@Override
		public void close() throws OperatorException {
			// handle early termination of iteration, but only if we haven't already been built
			if (!mWasBuilt && mSolutions != null) {
				// Frees the off-heap list when the builder is abandoned before build().
				mSolutions.dispose();
			}
		}
	}
}

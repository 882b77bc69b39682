package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.Sorter;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.util.Arrays;

/**
 * An immutable Array-backed {@link SolutionSequence}
 *
 */
public final class ArraySolutionSequence implements SolutionSequence.SortedSolutionSequence {

	/**
	 * The number of items in the solutions array that are valid
	 */
	private final int mSize;

	/**
	 * The solutions backing this container
	 */
	private final Solution[] mSolutions;

	/**
	 * The comparator used to compare solutions
	 */
	private final SolutionComparator mComparator;

	/**
	 * Create a new ArraySolutionSequence with the specified array of solutions, using the specified container size and comparator.
	 * 
	 * @param theSolutions the array of solutions to use, which need to be sorted according to the comparator.
	 * @param theSize the number of elements in the array to use
	 * @param theSolutionComparator the comparator used to sort the solutions
	 */
	private ArraySolutionSequence(final Solution[] theSolutions, final int theSize, final SolutionComparator theSolutionComparator) {
		mSolutions = theSolutions;
		mComparator = theSolutionComparator;
		mSize = theSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEmpty() {
		return mSize == 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		return mSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws OperatorException {
		// Clears the shared array in place so the solutions can be collected. Iterating after
		// close yields nulls.
		Arrays.fill(mSolutions, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SkippingIterator<Solution> iterator() {
		// Only the first mSize slots are visible. Skipping relies on them being in comparator
		// order.
		return SkippingIterators.forArray(mSolutions, 0, mSize, mComparator);
	}

	/**
	 * Return a SolutionSequenceBuilder which will use the specified comparator.
	 * 
	 * @param theComparator the comparator to sort by
	 * @return the SolutionSequenceBuilder
	 */
	public static SolutionSequence.SortedBuilder builder(SolutionComparator theComparator) {
		// Starts with room for 16 solutions and doubles as needed.
		return new ArraySolutionSequenceBuilder(theComparator, 16);
	}

	/**
	 * Return the BuilderFactory used to create ArraySolutionSequenceBuilders.
	 * 
	 *
	 * @see #builder(SolutionComparator)
	 */
	public static SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> factory(final SolutionComparator theComparator) {
		return theHook -> builder(theComparator);
	}

	private static final class ArraySolutionSequenceBuilder implements SolutionSequence.SortedBuilder {

		/**
		 * The comparator used to sort the solutions
		 */
		private final SolutionComparator mSolutionComparator;

		/**
		 * The solutions to build the sequence from
		 */
		private Solution[] mSolutions;

		/**
		 * The number of solutions added to the array so far.
		 */
		private int mSize = 0;

		/**
		 * Create a new ArraySolutionSequenceBuilder which will use the specified comparator to sort the solutions, and the specified capacity for the
		 * number of solutions that will be added to the sequence.
		 * 
		 * @param theComparator the solution comparator used to sort the solutions
		 * @param theExpectedCapacity the expected number of solutions to be contained within the collection
		 */
		ArraySolutionSequenceBuilder(final SolutionComparator theComparator, final int theExpectedCapacity) {
			// The capacity must be nonzero, because doubling 0 with a shift stays 0 and the next
			// add would overflow the array.
			mSolutionComparator = theComparator;
			mSolutions = new Solution[theExpectedCapacity];
			mSize = 0;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public long size() {
			return mSize;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean add(final Solution theSolution) throws OperatorException {
			// Grows by doubling when full, so 16 becomes 32, then 64.
			if (mSolutions.length == mSize) {
				mSolutions = Arrays.copyOf(mSolutions, mSize << 1);
			}

			mSolutions[mSize++] = theSolution;

			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public SolutionSequence.SortedSolutionSequence build() throws OperatorException {
			// Sorts only the filled prefix, in place. The built sequence shares this same array
			// rather than a copy.
			new Sorter.QuickSorter(mSolutionComparator).sort(mSolutions, 0, mSize);

			return new ArraySolutionSequence(mSolutions, mSize, mSolutionComparator);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close() throws OperatorException {
			// Let the memory be gc'd
			mSolutions = null;
		}
	}
}

package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIteration;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;

import java.util.NoSuchElementException;

/**
 * SolutionIterator that provides a Cartesian product of solutions from a set of iterators. Caution is needed to assure proper functioning. If the larger
 * (where larger refers to configuration size or number of solutions) extend to the left, then the result will contain duplicates of the cartesian
 * product, and computational complexity will increase.
 */
public class CartesianSolutionIteration implements SolutionIteration {

	protected SolutionIteration mLeftMost;

	protected ResetableSolutionIteration[] mIterations;
	protected Solution[] mSolutions;
	private Solution mNext = null;
	private boolean mFirst = true; // hasNext has not yet been called

	protected CartesianSolutionIteration() {}

	public CartesianSolutionIteration(int theSolutionSize, SolutionIteration theLeftMost, ResetableSolutionIteration... theIterations) {
		SolutionFactory aFactory = ArraySolution.createSolutionFactory();
		mLeftMost = theLeftMost;
		mIterations = theIterations;
		mSolutions = new Solution[theIterations.length + 1]; // need n+1 since the 0th is solely constructed by the iterator
		for (int i = 0; i < mSolutions.length; i++) {
			mSolutions[i] = aFactory.newSolution(theSolutionSize);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws OperatorException {
		mLeftMost.close();
		for (int i = 0; i < mIterations.length; i++) {
			mIterations[i].close();
			mIterations[i] = null;
			mSolutions[i] = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() throws OperatorException {
		if (mNext != null) {
			return true;
		}
		else if (mFirst) { // has not been called before
			// The first call starts at -1 so the leftmost input is advanced before any right-hand
			// iterator is tried.
			if (computeNextOutputSolution(-1)) {
				mFirst = false;
				return true;
			}
			else {
				return false;
			}
		}
		else {
			// Later calls resume at the last iterator, so the rightmost input varies fastest. The
			// leftmost input advances only after every iterator to its right is exhausted and
			// reset.
			if (computeNextOutputSolution(mIterations.length - 1)) {
				return true;
			}
			else {
				// Once the product is exhausted, the next call restarts at -1. It then returns
				// false only because the leftmost input is also exhausted.
				mFirst = true;
				return false;
			}
		}
	}

	/**
	 * @return boolean true if there is a cartesian solution, false otherwise
	 */
	private boolean computeNextOutputSolution(int theStartIndex) throws OperatorException {
		// search right to find feasible solutions
		int i = theStartIndex;
		while (true) {
			if (i == -1) {
				if (leftNext()) {
					i++;
				}
				else {
					return false;
				}
			}
			else if (joinable(mIterations[i], i + 1)) {
				if (i == mIterations.length - 1) {
					// last iterator produced a joined solution
					mNext = mSolutions[mSolutions.length - 1];
					return true;
				}
				else {
					i++;
				}
			}
			else {
				// The exhausted iterator is reset so it can be replayed against the next solution
				// from the iterator to its left.
				mIterations[i].reset();
				i--;
			}
		}
	}

	/**
	 * left most iterator (0-th) get next, provide lhs solution
	 * @return whether or not it was successful
	 */
	private boolean leftNext() throws OperatorException {
		if (mLeftMost.hasNext()) {
			// Slot 0 is replaced by the leftmost input's own solution, not filled in place.
			mSolutions[0] = mLeftMost.next();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true iff, there is a solution from theIteration that
	 *               can be joined with mSolutions[theIndex - 1]
	 */
	private boolean joinable(SolutionIteration theIteration, int theIndex) throws OperatorException {
		Solution aPreviouslyJoined = mSolutions[theIndex - 1];
		Solution aTestSolution = mSolutions[theIndex];
		while (theIteration.hasNext()) {
			Solution aNext = theIteration.next();
			// The join writes into this slot, merging the solution one slot to the left with the
			// candidate. A failed join moves on to the next candidate.
			if (aTestSolution.join(aPreviouslyJoined, aNext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Solution next() throws OperatorException {
		if (hasNext()) {
			return consumeNext();
		} else {
			throw new NoSuchElementException();
		}
	}

	private Solution consumeNext() {
		Solution aTmp = mNext;
		mNext = null;
		return aTmp;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SortType getSortType() {
		return SortType.UNSORTED;
	}
}

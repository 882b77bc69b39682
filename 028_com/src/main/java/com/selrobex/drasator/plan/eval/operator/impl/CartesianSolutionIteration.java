package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIteration;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIteration;

import java.util.NoSuchElementException;

/**
 * A {@link SolutionIteration} of {@link com.selrobex.drasator.plan.eval.operator.Solution solutions} resulting from the combination (cartesian product)
 * of the {@link com.selrobex.drasator.plan.eval.operator.Solution solutions} from a series of successively iterated
 * iterations.
 *
 */
public class CartesianSolutionIteration implements SolutionIteration {

	protected SolutionIteration mLeftMost;
	protected ResetableSolutionIteration[] mIterations;
	/**
	 * Slot 0 holds the current left-most solution. Slot i+1 holds slot i joined with the current
	 * solution of mIterations[i]. With two iterations: [left, left⋈it0, left⋈it0⋈it1], and the
	 * last slot is the output.
	 */
	protected Solution[] mSolutions;
	private Solution mNext = null;
	private boolean mFirst = true;

	protected CartesianSolutionIteration() {
	}

	/**
	 * Each slot is pre-sized to theSolutionSize. Slot 0 is later replaced by the object the
	 * left-most iteration returns.
	 */
	public CartesianSolutionIteration(final int theSolutionSize, final SolutionIteration theLeftMost, final ResetableSolutionIteration... theIterations) {
		final SolutionFactory aFactory = ArraySolution.createSolutionFactory();
		mLeftMost = theLeftMost;
		mIterations = theIterations;
		// pre-build solutions
		mSolutions = new Solution[theIterations.length + 1];
		for(int i = 0; i < mSolutions.length; ++i) {
			mSolutions[i] = aFactory.newSolution(theSolutionSize);
		}
	}

	/**
	 * Only sets the flag, so the next hasNext begins again by pulling from the left-most
	 * iteration.
	 */
	protected void initCartesian() {
		mFirst = true;
	}

	@Override
	public void close() throws OperatorException {
		mLeftMost.close();
		for(int i = 0; i < mIterations.length; ++i) {
			mIterations[i].close();
			mIterations[i] = null;
			mSolutions[i] = null;
		}
	}

	@Override
	public boolean hasNext() throws OperatorException {

		if (mNext != null) {
			return true;
		}
		else if (mFirst) {
			// The first call starts at -1 so the left-most solution is pulled first. Later calls
			// start at the last iteration and advance the innermost level.
			if (computeNextOutputSolution(-1)) {
				mFirst = false;
				return true;
			}
			else {
				return false;
			}
		}
		else if (computeNextOutputSolution(mIterations.length-1)) {
			return true;
		}
		else {
			// if there is no more solution at this iteration, we're done
			mFirst = true;
			return false;
		}
	}

	/**
	 * Backtracking walk. Advance level i. If it is exhausted, reset it and step back one level.
	 * Reaching -1 pulls the next left-most solution. Returns false only when the left-most
	 * iteration is exhausted.
	 */
	private boolean computeNextOutputSolution(final int theStartIndex) throws OperatorException {
		int i = theStartIndex;
      for(;;) {
	      if (i == -1) {
	        // the previous iterator didn't have any newer (or first) solution, we're done
	        if (!leftNext()) {
		        return false;
	        }
	        // always increment to first iterator
			  i++;
	      }
	      else if (joinable(mIterations[i], i+1)) {
	        if ( i == mIterations.length-1 ) {
	          // we found a new solution, output it
					mNext = mSolutions[mSolutions.length-1];
					return true;
	        }
	        // else will pass on next iterator, if any
	          i++;
	      }
	      else {
	        // the previous iterator didn't have any newer (or first) solution, we will need to pull the previous iteration
	        // by re-iterating on an earlier iterator
	        mIterations[i].reset();
	          // The iterator at this level was reset above, so it restarts once the earlier level
	          // moves on.
	          i--;
		  }
      }
	}

  private boolean leftNext() throws OperatorException {
    if (mLeftMost.hasNext()) {
      mSolutions[0] = mLeftMost.next();
      return true;
    }
    return false;
  }

	// try to combine the provided iterator with the previous iterated solution
	private boolean joinable(final SolutionIteration theIteration, final int theIndex) throws OperatorException {
		final Solution aPreviouslyJoined = mSolutions[theIndex-1];
		final Solution aTestSolution = mSolutions[theIndex];
		// while we have current, test combine with all remaining
		while(theIteration.hasNext()) {
			final Solution aNext = theIteration.next();
			if (aTestSolution.join(aPreviouslyJoined, aNext)) {
				return true;
			}
		}
		// no combination available
		return false;
	}

	@Override
	public Solution next() throws OperatorException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return consumeNext();
	}

	@Override
	public SortType getSortType() {
		return SortType.UNSORTED;
	}

  private Solution consumeNext() {
    final Solution aTmp = mNext;
    mNext = null;
    return aTmp;
  }
}

package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.NoSuchElementException;

/**
 * <p>
 * Basic join iterator that is used to iterate a set of solutions that are fixed to a specific value of a key
 * </p>
 */
class SimpleEquiJoinKeyIterator implements SolutionEquiJoinKeyIterator, ResetableSolutionIterator<Solution> {

	/**
	 * The underlying iterator
	 */
	private final SolutionIterator<Solution> mIteration;

	/**
	 * The fixed value
	 */
	private long mFixedValue;

	/**
	 * The key
	 */
	private int mKey;

	/**
	 * The next buffered row
	 */
	private Solution mCurrent;
	
	/**
	 * First row read whose key differs from the fixed value. It has already been taken from the
	 * underlying iterator, so callers must fetch it through last(). While it is set, hasNext()
	 * returns false.
	 */
	private Solution mLast;
	
	private IterationListener mListener;

	SimpleEquiJoinKeyIterator(final SolutionIterator theOperator) {
		// No-op listener, so the iterator can be used without observing group boundaries.
		this(theOperator, new IterationListener() { public void notifyNext(Solution theNext) {} public void notifyEnd(Solution theNextAfterLast) {} });
	}
		    
	SimpleEquiJoinKeyIterator(final SolutionIterator theOperator, final IterationListener theListener) {
		mIteration = theOperator;
		mListener = theListener;
		Disposables.markCreated(this);
	}

	/**
	 * Fix this join iterator to the specific value of the key variable
	 *  @param theKey the variable containing the join key
	 * @param theCurrent the current solution of the iterator
	 */
	@Override
	public SolutionEquiJoinKeyIterator fixValue(int theKey, Solution theCurrent) {
		// Clearing mLast lets hasNext() read from the underlying iterator again for the new group.
		// theCurrent becomes the group's first row and is reported to the listener.
		mLast = null;
		mKey = theKey;
		mCurrent = theCurrent;
		mFixedValue = theCurrent.get(mKey);		
		this.recordNext(theCurrent);
        return this;
	}

	/**
	 * Only the buffered row is dropped; the underlying iterator is not closed here.
	 */
	@Override
	public final void close() throws OperatorException {
		Disposables.markReleased(this);
		mCurrent = null;
	}

	@Override
	public boolean hasNext() throws OperatorException {
	    // A row buffered by fixValue() or an earlier hasNext() that next() has not yet returned.
	    if (mCurrent != null) {
	        return true;
	    }
	    // The group already ended on a different key, so no further reads are made until
	    // fixValue().
	    if (mLast != null) {
	        return false;
	    }
		if (mIteration.hasNext()) {
			Solution aNext = mIteration.next();
			// The group ends at the first row with another key value. Rows with this key that come
			// after it are never returned, so input must keep equal keys adjacent.
			if (aNext.get(mKey) != mFixedValue) {
				mLast = aNext;
				mListener.notifyEnd(aNext);
				return false;
			}
			this.recordNext(aNext);			
			return true;
		}
		// Input exhausted; mLast stays null, so every later call reads again and notifies again.
		mListener.notifyEnd(null);
		return false;
	}
	
	void recordNext(Solution theSolution) {
	    mCurrent = theSolution;
	    mListener.notifyNext(theSolution);
	}

	@Override
	public Solution next() throws OperatorException {
	    if (!hasNext()) {
	        throw new NoSuchElementException();
	    }
		// Clearing the buffer makes the next hasNext() pull a fresh row.
		Solution aTmp = mCurrent;
		mCurrent = null;
		return aTmp;
	}
	
	/**
	 * Does not advance. Returns null when nothing is buffered, even if more rows follow.
	 */
	public Solution peek() {
	    return mCurrent;
	}

	public Solution last() {
	    return mLast;
	}

    @Override
    public SortType getSortType() {
        return mIteration.getSortType();
    }
    
    @Override
    public void reset() throws OperatorException {
    }
    
}

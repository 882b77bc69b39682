/*
 * Base updater that routes every value, whether given singly or from arrays, iterables or
 * iterators, through update() and records its result. Subclasses override update(), and the
 * default ignores every value. finish() reports whether any value since the last finish gave a
 * result other than IGNORED, notifies the listener and resets that state.
 */
package com.selrobex.drasator.index;

import java.util.Iterator;

public abstract class IndexUpdaterBase<T> implements IndexUpdater<T>{

	
	protected final IndexUpdateFunction<T> mFunction;

	protected final boolean mAddsMissing;
	
	protected IndexListener<T> mListener = IndexListeners.noopListener();
	
	protected Result mLastResult = null;
	/**
	 * Set once any value's result is not IGNORED, and cleared only by finish.
	 */
	private boolean mChanged = false;
	
	protected IndexUpdaterBase(final IndexUpdateFunction<T> theFunction){
		mFunction = theFunction;
		// A null function is treated as one that does not add missing values.
		mAddsMissing = theFunction == null  ? false : theFunction.addsMissing();
	}
		
	@Override
	public Result result() {
		return mLastResult;
	}
	
	/**
	 * Applies the value to the index.
	 * 
	 * @param theValue
	 * @return
	 * 		The update result.
	 * @throws IndexException
	 */
	protected Result update(final T theValue) throws IndexException{
		return Result.IGNORED;
	}

	
	@Override
	public IndexUpdater<T> value(final T theValue) throws IndexException{
		mLastResult = update(theValue);
		// A null result from an override also counts as a change, since only IGNORED is excluded.
		mChanged = mChanged || mLastResult != Result.IGNORED;
		return this;
	}
	
	@Override
	public IndexUpdater<T> values(final T... theValues) throws IndexException {		
		for (T aIndexValue : theValues) {
			value(aIndexValue);
		}		
		return this;
	}
	
	@Override
	public IndexUpdater<T> values(final Iterable<T> theValues) throws IndexException {
		return values(theValues.iterator());
	}
	
	@Override
	public IndexUpdater<T> values(Iterator<T> theValues) throws IndexException {		
		for (; theValues.hasNext();) {
			value(theValues.next());
		}		
		return this;
	}
	@Override
	public IndexUpdater<T> listener(final IndexListener<T> theListener) {
		mListener = theListener;
		return this;
	}

	/**
	 * Returns the function used to update the index.
	 */
	@Override
	public IndexUpdateFunction<T> function() {
		return mFunction;
	}
	
	@Override
	public boolean finish() throws IndexException {
		final boolean aChanged = mChanged;
		// Notification is skipped when the listener was set to null.
		if(mListener != null){
			mListener.finish();
		}
		mChanged = false;
		mLastResult = null;
		return aChanged;
	}
}

package com.selrobex.drasator.index;

import java.util.Iterator;

/**
 * Applies values to an index one at a time through a single update function. Call finish after the
 * last value to learn whether anything changed.
 */
public interface IndexUpdater<T> {
	
	/**
	 * IGNORED means the value left the index as it was. Any other result counts as a change for
	 * finish.
	 */
	public static enum Result{ADDED, REMOVED, UPDATED, IGNORED};
	
	/**
	 * The update function used by the updater.
	 * @return the update function.
	 */
	public IndexUpdateFunction<T> function();

	/**
	 * Fetched, inserts or removes (depending on the update function) the specified value from the index.
	 * @param theValue
	 * @throws IndexException
	 */
	public IndexUpdater<T> value(T theValue) throws IndexException;
	
	/**
	 * Fetched, inserts or removes (depending on the update function) the array of values from the index.
	 * @param theValues
	 * @throws IndexException
	 */
	public IndexUpdater<T> values(T... theValues) throws IndexException;	
	
	/**
	 * Fetched, inserts or removes (depending on the update function) the iterable of values from the index.
	 * @param theValues
	 * @throws IndexException
	 */
	public IndexUpdater<T> values(Iterable<T> theValues) throws IndexException;
	
	/**
	 * Fetched, inserts or removes (depending on the update function) the iterator of values from the index.
	 * @param theValues
	 * @throws IndexException
	 */
	public IndexUpdater<T> values(Iterator<T> theValues) throws IndexException;
	
	/**
	 * Sets the listener that is notified when the index is updated.
	 * 
	 * @param theListener the listener
	 * @return this updater 
	 */
	public IndexUpdater<T> listener(IndexListener<T> theListener);
	
	/**
	 * Returns the result of the last update.
	 * @return the result of the last update
	 */
	public Result result();
	
	/**
	 * Completes the updater.
	 * @return <code>true</code> if any update changed the index
	 * @throws IndexException
	 */
	public boolean finish() throws IndexException;
}

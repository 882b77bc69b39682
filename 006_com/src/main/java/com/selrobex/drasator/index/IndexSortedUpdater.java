package com.selrobex.drasator.index;

import com.selrobex.common.collect.BufferList;
import com.google.common.base.Preconditions;

/**
 * <p> Provides a simpler API for operating on sorted collections </p>
 *
 */
public class IndexSortedUpdater<T> {

	/**
	 * The collection that is being updated
	 */
	protected final IndexedCollection<T> mCollection;

	/**
	 * The function that will be used to interact with the collection
	 */
	protected final IndexUpdateFunction<T> mFunction;

	/**
	 * The listener that will be notified of updates to the collection
	 */
	protected final IndexListener<T> mListener;

	/**
	 * Create a new IndexSortedUpdater
	 *
	 * @param theCollection The IndexedCollection to be updated
	 * @param theFunction the function describing the business logic for manipulating the collection
	 */
	public IndexSortedUpdater(final IndexedCollection<T> theCollection, final IndexUpdateFunction<T> theFunction) {
		// Without a listener, updates go to a listener that does nothing.
		this(theCollection, theFunction, IndexListeners.<T>noopListener());
	}

	/**
	 * Create a new IndexSortedUpdater
	 *
	 * @param theCollection The IndexedCollection to be updated
	 * @param theFunction the function describing the business logic for manipulating the collection
	 * @param theListener the listener to be notified of collection updates
	 */
	public IndexSortedUpdater(final IndexedCollection<T> theCollection, final IndexUpdateFunction<T> theFunction, final IndexListener<T> theListener) {
		// Null arguments fail here, at construction, not later during update.
		Preconditions.checkNotNull(theCollection);
		Preconditions.checkNotNull(theFunction);
		Preconditions.checkNotNull(theListener);

		mCollection = theCollection;
		mFunction = theFunction;
		mListener = theListener;
	}
	
	/**
	 * Using the provided function, operate on the values, returning if the collection was modified.
	 * 
	 * @param theBuffer The buffer of the values that are to be added
	 * @return If the collection was modified as a result of this call
	 * @throws IndexException if there was a problem updating or analyzing the collection
	 */
	public boolean update(final BufferList<T> theBuffer) throws IndexException {

		// Values are sorted with the collection's own comparator before being handed over, so they
		// arrive in the order the collection keeps; finish reports whether the collection changed.
		return mCollection.update(mFunction)
		                  .listener(mListener)
		                  .values(theBuffer.sort(mCollection.comparator()))
		                  .finish();
	}
}

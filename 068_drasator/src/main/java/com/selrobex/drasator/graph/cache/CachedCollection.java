package com.selrobex.drasator.graph.cache;

import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;

/**
 * A 'cached collection' responds to various listener callbacks in an attempt to keep
 * track of which elements have been modified.
 *
 * We divide the space of all elements from this 'collection' (more or less)
 * into three sets, those that are 'new', ie they are newly added to the
 * database and have not been committed, those that are 'unmodified', which
 * means that they were obtained from the database and have not been modified
 * and 'modified' which contains all elements whose values have been modified.
 *
 */
interface CachedCollection<Key,O extends Cached> extends Iterable<O>,
        CacheChangeListener<O> {

	/**
	 * This is called by the cache to inform the cached collection that an object has been
	 * added. The object must not be in the detached state.
	 *
	 * @param theElement
	 */
	void add(O theElement);

	/**
	 * This is called by the cache to inform the cached collection that an object has been
	 * removed. The object must not be in the detached state.
	 *
	 * @param theElement
	 */
	void remove(O theElement);

	/**
	 * The total number of objects managed by this collection
	 * @return
	 */
	int size();

	/**
	 * Clear all elements of this collection
	 */
	void clear();

	/**
	 * Return the key for this object
	 *
	 * @param theElement
	 * @return
	 */
	Key keyOf(O theElement);

	/**
	 * Return all elements in the created set.
	 *
	 * @return an iterator, which need not be thread safe
	 */
	Iterator<O> created();

	/**
	 * Return all created elements identified by collection of keys
	 *
	 * @return an iterator, which need not be thread safe
	 */
	Iterator<O> created(Collection<Key> theKeys);

	/**
	 * Return all elements in the unmodified set.
	 *
	 * @return an iterator, which need not be thread safe
	 */
	Iterator<O> unmodified();

	/**
	 * Return all elements in the uncommitted set.  This includes
	 * the 'created' set.
	 *
	 * @return an iterator, which need not be thread safe
	 */
	Iterator<O> uncommitted();

    /**
     * Return all elements for which isRemoved() returns false.
     *
     * @return an iterator, which need not be thread safe
     */
    default Iterator<O> notRemoved() {
        // Checks the state at iteration time, so an element removed mid-iteration is skipped if it
        // has not been reached yet.
        return Iterators.filter(iterator(), Cached.NOT_REMOVED);
    }

    /**
     * Return all elements, both unmodified and uncommitted elements
     * @return and iterator over all elements
     *
     */
    default Iterator<O> iterator() {
        // Unmodified elements first, then uncommitted ones. Created elements come only through
        // uncommitted(), which already contains them, so they are not listed twice.
        return Iterators.concat(unmodified(), uncommitted());
    }
}

package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;

/**
 * <p>
 * An array whose elements are stored in off-heap memory.
 * </p>
 *
 * @see com.selrobex.common.memory.OffHeapArrayList
 */
public interface OffHeapArray<T> extends Disposable, Iterable<T>, Addressable {

	/**
	 * Return the element with the specified index.
	 *
	 * @param index the index of the element
	 * @return the element at the index
	 */
	T get(long index);

	/**
	 * Get the element at the specified index, or the given default.
	 *
	 * @param index        the index of the element
	 * @param defaultValue the value to return if there is no element
	 * @return the element at the index, or the default
	 */
	T get(long index, T defaultValue);

	/**
	 * Set the value at the specific index.
	 *
	 * @param index     the index to set
	 * @param theObject the new value
	 */
	void set(long index, T theObject);

	/**
	 * Return the logical length of the array.
	 *
	 * @return the length of the array
	 */
	long length();
}

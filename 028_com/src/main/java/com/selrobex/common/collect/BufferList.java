package com.selrobex.common.collect;

import java.util.Comparator;

/**
 * A list used as a buffer of elements to be written out in bulk: {@link #add} says when the buffer
 * has become full, so that the caller flushes it.
 */
public interface BufferList<T> extends Iterable<T> {

	/**
	 * Add the element
	 *
	 * @return true if the buffer is full after adding it
	 */
	boolean add(T theElement);

	/**
	 * Add all the elements of the other buffer
	 *
	 * @return true if the buffer is full after adding them
	 */
	boolean addAll(BufferList<? extends T> theElements);

	/**
	 * Add all the elements
	 *
	 * @return true if the buffer is full after adding them
	 */
	boolean addAll(Iterable<? extends T> theElements);

	/**
	 * The element at the given position
	 */
	T get(int theIndex);

	int size();

	boolean isEmpty();

	/**
	 * Whether the buffer holds as many elements as it should before being flushed
	 */
	boolean isFull();

	/**
	 * The number of elements the buffer holds before it is full (its current room if it has no
	 * limit)
	 */
	int capacity();

	/**
	 * The array backing the buffer; its first {@link #size()} entries are the elements
	 */
	T[] array();

	/**
	 * Sort the elements in place
	 *
	 * @return this buffer
	 */
	BufferList<T> sort(Comparator<? super T> theComparator);

	/**
	 * Remove all the elements
	 */
	void clear();
}

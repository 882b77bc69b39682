package com.selrobex.common.collect;

import com.google.common.collect.PeekingIterator;

import java.util.Comparator;

/**
 * A {@link BufferList} that, once sorted, can drop or skip duplicate elements.
 */
public interface ExtendedBufferList<T> extends BufferList<T> {

	@Override
	ExtendedBufferList<T> sort(Comparator<? super T> theComparator);

	/**
	 * Remove the elements equal to the element before them; the buffer should be sorted
	 */
	void filterDuplicates();

	/**
	 * An iterator over the elements that skips the ones equal to the element before them; the
	 * buffer should be sorted
	 */
	PeekingIterator<T> uniqueIterator();
}

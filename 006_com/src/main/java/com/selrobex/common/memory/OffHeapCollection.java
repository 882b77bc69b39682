/*
 * Contract for iterable, disposable off-heap collections whose size is a long and whose bulk
 * operations take Iterables.
 */
package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;

public interface OffHeapCollection<T> extends Disposable, Iterable<T> {


	boolean contains(T theObj);

	boolean add(T theObj);

	boolean addAll(Iterable<T> theObjs);

	long size();

	boolean isEmpty();

	void clear();

	boolean remove(T theObj);

	boolean removeAll(Iterable<T> theElems);
}

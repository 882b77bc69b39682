package com.selrobex.drasator.index;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * An interface for external sorting during index build. The elements can be added at any point in time and
 * the total {@link #size()} is available. When complete, the sorter will return an {@link Iterator}
 * over the elements in sorted order.
 */
public interface ExternalSorter<T> extends Closeable {

	/**
	 * May be called at any time before sortedElements().
	 */
	void add(T theElement) throws IOException;

	long size();

	/**
	 * Returns the elements added so far in sorted order.
	 */
	Iterator<T> sortedElements() throws IOException;
}

/*
 * Sorts elements entirely in memory: add() appends to a growable buffer, and sortedElements()
 * sorts that buffer with the comparator and iterates over it.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.drasator.index.ExternalSorter;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;

/**
 * In memory external sorter
 */

public class MemExternalSorter<T> implements ExternalSorter<T> {

	private BufferList<T> mBuffer = BufferLists.unlimited(256);

	private Comparator<T> mComp;

	MemExternalSorter(Comparator<T> theComp) {
		mComp = theComp;
	}

	@Override
	public void add(T theElement) throws IOException {
		mBuffer.add(theElement);
	}

	@Override
	public Iterator<T> sortedElements() throws IOException {
		return mBuffer.sort(mComp).iterator();
	}

	@Override
	public long size() {
		return mBuffer.size();
	}

	@Override
	public void close() throws IOException {
		// Drops the buffer so its elements can be reclaimed; any later call on this sorter then
		// fails.
		mBuffer = null;
	}

}

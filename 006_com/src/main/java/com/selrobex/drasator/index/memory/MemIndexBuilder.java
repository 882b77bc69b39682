/*
 * Collects elements in a growable buffer and turns them into a SortedArray. It sorts first unless
 * the constructor was told the input arrives already in order.
 */
package com.selrobex.drasator.index.memory;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.drasator.index.IndexedCollectionBuilder;
import com.selrobex.drasator.index.SortedArray;

import java.io.IOException;
import java.util.Comparator;

/**
 * In memory index builder
 */

public class MemIndexBuilder<T> implements IndexedCollectionBuilder<T> {

	private BufferList<T> mBuffer = BufferLists.unlimited(256);

	private Comparator<T> mComp;

	private boolean mSorted;

	MemIndexBuilder(Comparator<T> theComp, boolean theInputIsSorted) {
		mComp = theComp;
		mSorted = theInputIsSorted;
	}

	@Override
	public void add(T theElement) throws IOException {
		mBuffer.add(theElement);
	}

	@Override
	public SortedArray<T> build() throws IOException {
		// When the caller has declared the input sorted, no sort runs, so elements added out of
		// order would leave the array unsorted.
		if (!mSorted) {
			mBuffer.sort(mComp);
		}
		return SortedArray.build(mBuffer.array(), mBuffer.size(), mComp);
	}

	@Override
	public void close() throws IOException {
		mBuffer = null;
	}

}

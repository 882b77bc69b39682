/*
 * Keeps a tree page's values in an in-memory SortedArray, ordered by the page's comparator; every
 * query, iteration and update call is passed straight to that array. A page starts either empty or
 * from the decompressed bytes of its stored page. The nested Factory builds pages for a page
 * manager, and copy() gives a second page with its own array.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageManager;

import java.io.IOException;
import java.util.List;

/**
 * <p>Specific implementation of TreePage that will handle a {@link SortedArray} to manage the data</p>
 */
public class ArrayTreePage<T> extends AbstractTreePage<T> {

	protected SortedArray<T> mData;

	/**
	 * When theNew is true, nothing is read from thePage; otherwise the whole stored content is
	 * read once and decompressed.
	 */
	private ArrayTreePage(final TreePageManager<T> theManager, final Page thePage, final boolean theNew) throws IOException {
		super(theManager, thePage);

		if (theNew) {
			mData = SortedArray.build(ArrayUtil.newArray(10), 0, comparator());
		}
		else {
			ByteReader aReader = thePage.read();
			// Records the stored, still-compressed length before decompressing; the reader's long
			// length is narrowed to int here.
			mByteCount = (int) aReader.length();
			mData = SortedArray.build(compressor().decompress(aReader), comparator());
		}
	}

	private ArrayTreePage(final ArrayTreePage<T> theOther) {
		super(theOther);
		// The copy gets its own array from mData.copy(), so an update through one page changes a
		// different array object from the other's.
		mData = theOther.mData.copy();
	}

	@Override
	public void clear() {
		mData.clear();
	}

	@Override
	public IndexUpdater<T> update(final IndexUpdateFunction<T> theFunction) {
		// Changes affect only the in-memory array; no method of this class writes them back to the
		// page.
		return mData.update(theFunction);
	}

	@Override
	public ArrayTreePage<T> copy() {
		return new ArrayTreePage<T>(this);
	}

	@Override
	public long size() {
		return mData.size();
	}

	@Override
	public T getFirst() {
		return mData.first();
	}

	@Override
	public T getLast() {
		return mData.last();
	}

	@Override
	public boolean isEmpty() {
		return mData.size() == 0;
	}

	@Override
	public boolean contains(final T theElement) {
		return mData.contains(theElement);
	}

	@Override
	public PeekingSkippingIterator<T> iterator() {
		return mData.iterator();
	}

	@Override
	public SkippingIterator<T> iterator(final T theElement) {
		return mData.iterator(theElement);
	}

	@Override
	public SkippingIterator<T> iterator(final T theStart, final T theEnd) {
		return mData.iterator(theStart, theEnd);
	}

	@Override
	public List<SkippingIterator<T>> iterators(final int theCount) {
		return mData.iterators(theCount);
	}

	@Override
	public T get(final T theElement) {
		return mData.get(theElement);
	}

	@Override
	public String toString() {
		return "ArrayTreePage(" + getID() + ")";
	}

	public static class Factory implements TreePage.Factory {
		@Override
		public <T> TreePage<T> create(final TreePageManager<T> theManager, final Page thePage, final boolean theNew) throws IOException {
			// theNew picks the constructor branch: an empty array, or the page's stored bytes
			// decompressed.
			return new ArrayTreePage<T>(theManager, thePage, theNew);
		}
	}
}

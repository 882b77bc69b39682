/*
 * Streams the objects of several pages in order as one peeking iterator, decompressing one page at
 * a time. The current-page iterator always holds the next object. When next takes the last object
 * of a page, that page is freed if requested and the next page id is loaded, so hasNext and peek
 * never have to look further ahead.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.Iterators2;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.compression.DataCompressor;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;

/**
 * Iterates over the objects stored in a sequence of pages, optionally freeing each page once it has been read.
 *
 * @param <T>
 *            the type of the objects
 */
class PageManagerIterator<T> implements PeekingIterator<T> {

	private long mCurrentPage;
	private final LongIterator mPages;
	private final PageManager mPageManager;
	private final DataCompressor<T> mCompressor;
	private final boolean mFreePages;

	private PeekingIterator<T> mCurrentIterator;

	public PageManagerIterator(PageManager thePageManager, DataCompressor<T> theCompressor, LongIterator thePages) {
		this(thePageManager, theCompressor, thePages, false);
	}

	public PageManagerIterator(PageManager thePageManager, DataCompressor<T> theCompressor, LongIterator thePages,
			boolean theFreePages) {

		// At least one page id is required because the first page is loaded right here.
		assert thePages.hasNext();

		mPages = thePages;
		mPageManager = thePageManager;
		mCompressor = theCompressor;
		mFreePages = theFreePages;
		mCurrentIterator = getIterator();
	}

	@Override
	public boolean hasNext() {
		return mCurrentIterator.hasNext();
	}

	@Override
	public T next() {
		T next = mCurrentIterator.next();
		if (!mCurrentIterator.hasNext()) {
			if (mFreePages) {
				// A page is freed only after all of its objects have been returned.
				mPageManager.freePage(mCurrentPage);
			}
			if (mPages.hasNext()) {
				mCurrentIterator = getIterator();
			}
			else {
				mCurrentIterator = Iterators2.emptyPeekingIterator();
			}
		}
		return next;
	}

	@Override
	public T peek() {
		return mCurrentIterator.peek();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private PeekingIterator<T> getIterator() {
		try {
			mCurrentPage = mPages.next();
			return mCompressor.decompressLazy(mPageManager.getPage(mCurrentPage).read());
		} catch (IOException e) {
			// Iterator methods cannot throw checked exceptions, so IO failures surface as
			// unchecked ones wrapping the cause.
			throw new RuntimeException(e);
		}
	}
}

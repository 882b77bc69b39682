package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysIterator;
import com.selrobex.drasator.index.disk.btree.TreePage;

/**
 * Walks the tree's values page by page, from the start page to the end page, and takes page IDs
 * from the tree's key index. The start and end pages must differ. A null start or end leaves that
 * side open.
 */
class TreePageIterator<T> extends AbstractSkippingIterator<T> {

	private final BPlusTreeImpl<T> mTree;
	private final T mStart;
	private final long mStartPageID;
	private final T mEnd;
	private final long mEndPageID;
	private SkippingIterator<T> mPageIterator;
	private TreePage<T> mCurrPage = null;
	private KeysIterator<T> mKeyIterator;

	// we've returned the first of the current page already
	private boolean mFirstOnPageReturned = false;

	TreePageIterator(BPlusTreeImpl<T> theTree, T theStart, long theStartPage, T theEnd, long theEndPage) {
		super(theTree.comparator());

		assert theStartPage != theEndPage;

		mTree = theTree;
		mStart = theStart;
		mEnd = theEnd;
		mStartPageID = theStartPage;
		mEndPageID = theEndPage;

		performReset();
	}

	public void performReset() {
		// The key iterator is left on the start page's entry. No page is opened until the first
		// computeNext or computeSkipTo.
		mKeyIterator = mStart == null ? mTree.getKeys().iterator() : mTree.getKeys().iteratorFrom(mStart);
		long aPageID = mKeyIterator.peek().page;
		assert mStartPageID == aPageID;
		mCurrPage = null;
		mFirstOnPageReturned = false;
		mPageIterator = SkippingIterators.emptyIterator();
	}

	@Override
	public long estimatedSize() {
		long aPageCount = mKeyIterator.estimatedSize();
		if (mEnd != null) {
			aPageCount -= mTree.getKeys().iteratorFrom(mEnd).estimatedSize();
		}

		// Example: 10 pages between start and end, and 1000 values over 50 pages, gives 20 per
		// page and an estimate of 200.
		final double aAvgPageSize = (double) mTree.size() / (double) mTree.getKeys().getPageCount();

		return (long) (aPageCount * aAvgPageSize);
	}

	private boolean isCachingOk(){
		return true;
	}

	@Override
	protected T computeNext() {
		while(true) {
			if (mPageIterator.hasNext()) {
				// get the next value on the page
				// to keep things fast we store whether we've returned
				// the first value or not, or if we've been skipTo'd.
				if (mFirstOnPageReturned) {
					// skipTo already returned this page's first value without opening the page, so
					// it is dropped here to avoid returning it twice.
					mPageIterator.next();
					mFirstOnPageReturned = false;
				}
				else {
					return mPageIterator.next();
				}
			}
			else {
				// try and move onto the next page
				if (moveToNextPage()) {
					continue;
				}
				else {
					return endOfData();
				}
			}
		}
	}

	private boolean moveToNextPage() {
		if (mCurrPage == null) {
			// no current page yet, so we can just keep going

		}
		else if (mCurrPage.getID() == mEndPageID || !mKeyIterator.hasNext()) {
			// we've reached the last page
			return false;
		}

		long aPageId = mKeyIterator.next().page;

		// Only the start page is opened from mStart. Later pages are read from their first value.
		moveToPage(aPageId, aPageId == mStartPageID ? mStart : null);

		return true;
	}

	private T getNextPageKey()  {
		if (mKeyIterator.hasNext()) {
			mKeyIterator.next();
			return mKeyIterator.peek().key;
		}
		else {
			return null;
		}
	}

	public T computeSkipTo(final T theElement) {
		if (mCurrPage == null) {
			long aPageId = mKeyIterator.peek().page;
			// this is the start.  It is possible that we could be "skipping"
			// and we're already in a nice place, so let's check and make sure
			// that we haven't
			final T aNextPageKey = getNextPageKey();
			// getNextPageKey moves the key iterator forward one entry. The start page is opened
			// only if the target falls before the next page's first key.
			if (aNextPageKey == null || mComparator.compare(theElement, aNextPageKey) < 0) {
				moveToPage(aPageId, aPageId == mStartPageID ? mStart : null);
				if (mFirstOnPageReturned) {
					// doesn't matter, we've been skipTo'd anyway
					mPageIterator.next();
				}
			}	
		}

		// we're already on our way, reset the return first page flag
		mFirstOnPageReturned = false;

		// if the iterator on our current page is good, then we'll perform the 
		// skip like normal
		final boolean aStayOnPage = mPageIterator.hasNext() && mComparator.compare(theElement, mCurrPage.getLast()) <= 0;

		// The skip stays on the current page only when the target is at or before that page's last
		// value.
		if (!aStayOnPage) {
			if (!mKeyIterator.skipToPageContaining(theElement)) {
				// off the end of the tree
				return endOfData();
			}

			final KeysCursor<T> aKeyCursor = mKeyIterator.next();

			final T aNextKey = aKeyCursor.key;

			mPageIterator = SkippingIterators.emptyIterator();

			// mEnd is exclusive, so a page whose key is not below it yields nothing.
			boolean aOkToMove = mEnd == null || mComparator.compare(aNextKey, mEnd) < 0;

			if (!aOkToMove) {
				return endOfData();
			}

			moveToPage(aKeyCursor.page, aKeyCursor.page == mStartPageID ? mStart : null);
		}

		T aResult = mPageIterator.skipTo(theElement);

		// When the current page has nothing at or after the target, the answer is the next page's
		// first key. It is returned without opening that page.
		if (aResult == null && mKeyIterator.hasNext()) {
			// the next value was actually on the page after this one
			if (mCurrPage.getID() != mEndPageID) {
				final KeysCursor<T> aKeyCursor = mKeyIterator.peek();
				aResult = aKeyCursor.key;
				mPageIterator = SkippingIterators.emptyIterator();
				mCurrPage = null;
				// ensure that we start back with the element that was returned
				mFirstOnPageReturned = true;
			}
		}

		assert aResult == null || mComparator.compare(theElement, aResult) <= 0;

		return aResult;
	}

	private void moveToPage(long pageID, T theStart) {
		mCurrPage = mTree.getPage(pageID, isCachingOk());
		// The end page is bounded by mEnd. Other pages run to their last value.
		if (pageID != mEndPageID) {
			mPageIterator = theStart == null ? mCurrPage.iterator() : mCurrPage.iterator(theStart);
		}
		else {
			// if this is the end page, then we need to make it an exclusive range going forward
			mPageIterator = mEnd == null ? mCurrPage.iterator() : mCurrPage.iterator(mCurrPage.getFirst(), mEnd);
		}
	}
}

package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysIterator;
import com.selrobex.drasator.index.disk.btree.TreePage;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates over {@link com.selrobex.drasator.index.disk.btree.TreePage pages} of a {@link com.selrobex.drasator.index.disk.btree.BPlusTree}
 */
final class TreePageIterator<T> implements SkippingIterator<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TreePageIterator.class);

    private final BPlusTreeImpl<T> mTree;

    /**
     * The starting point of this iteration
     */
    private final T mStart;

    /**
     * The id of the page where we should start
     */
    private final long mStartPageID;
    /**
     * The end point of this iteration
     */
    private final T mEnd;
    /**
     * The ending page
     */
    private final long mEndPageID;
    /**
     * The iterator over the results of the current page
     */
    private SkippingIterator<T> mPageIterator;
    /**
     * The current page
     */
    private TreePage<T> mCurrPage = null;

    /**
     * An iterator over the cursors of the pages.
     */
    private KeysIterator<T> mKeyIterator;
    /**
     * Have we finished all iteration?
     */
    private boolean mFinished = false;

    private boolean mCachingOk = true;

    /**
     * True only when the iteration spans the tree's first through last page.
     */
    private final boolean mCanDisableCaching;

    /**
     * Current cache strategy.
     */
    private final CacheStrategy mCacheStrategy;

    private final Comparator<T> mComparator;

    /**
     * Create a new PageIterator
     * @param theTree the tree from which data will be accessed
     * @param theStart minimum value
     * @param theStartPage the page for the theStart value
     * @param theEnd maximum value
     * @param theEndPage the last page to iterate over
     */
    public TreePageIterator(BPlusTreeImpl<T> theTree, T theStart, long theStartPage, T theEnd, long theEndPage) {
        mComparator = theTree.comparator();
        assert theStartPage != theEndPage;

        mTree = theTree;
        mStart = theStart;
        mEnd = theEnd;
        mStartPageID = theStartPage;
        mEndPageID = theEndPage;
        mCacheStrategy = new CountStrategy(100L);
        // Caching may be turned off only for a scan covering every page. For a partial range,
        // isCachingOk always returns true.
        mCanDisableCaching = theTree.getKeys().getFirstPage() == theStartPage && theTree.getKeys().getLastPage() == theEndPage;
        reset();

        Disposables.markCreated(this);
    }

    /**
     * Just let go
     */
    @Override
    public void close() {
        Disposables.markReleased(this);
    }

    @Override
    public Comparator<T> comparator() {
        return mComparator;
    }

    @Override
    public void reset() {
        mFinished = false;
        // Restarts key iteration at mStart, or at the first key when there is no start. The first
        // cursor must point at mStartPageID, and that page is read from mStart.
        mKeyIterator = mStart == null ? mTree.getKeys().iterator() : mTree.getKeys().iteratorFrom(mStart);

        long aPageID = mKeyIterator.next().page;
        assert mStartPageID == aPageID;

        moveToPage(mStartPageID, mStart);

    }

    @Override
    public long estimatedSize() {
        // Pages from the current key position, minus pages from mEnd onward, times the tree's
        // average values per page. Example: 40 pages left, 10 of them from mEnd on, and 10,000
        // values over 200 pages give 30 * 50 = 1,500.
        long aPageCount = mKeyIterator.estimatedSize();
        if (mEnd != null) {
            aPageCount -= mTree.getKeys().iteratorFrom(mEnd).estimatedSize();
        }
        double aAvgPageSize = ((double) mTree.size()) / mTree.getKeys().getPageCount();
        return (long) (aPageCount * aAvgPageSize);
    }

    private boolean isCachingOk() {
        return !mCanDisableCaching || mCachingOk;
    }

    @Override
    public boolean hasNext() {
        // Advances past an exhausted page, so hasNext changes state.
        moveToNextPage();
        return !mFinished;
    }

    @Override
    public T next() {
        moveToNextPage();
        return mPageIterator.next();
    }

    /**
     * Moves on only when the current page is exhausted, and stops at the end page even if more
     * keys follow.
     */
    private void moveToNextPage() {
        while (!mFinished && !mPageIterator.hasNext()) {
            mCacheStrategy.incrementConsecutiveSequentialPages();
            // out of items on this page.  Get the next one.
            if (!mKeyIterator.hasNext() || mCurrPage.getID() == mEndPageID) {
                mFinished = true;
            }
            else {
                long nextPage = mKeyIterator.next().page;
                moveToPage(nextPage, null);
            }
        }
    }

    @Override
    public T skipTo(T theElement) {
        // Stays on the current page only if it still has values and the target is no greater than
        // the page's last value. Otherwise the key index finds the page that would hold the
        // target.
        boolean aStayOnPage = !mFinished && mPageIterator.hasNext() && mComparator.compare(theElement, mCurrPage.getLast()) <= 0;

        if (!aStayOnPage) {
            // we need to jump to another page, unless we're already finished
            // if skip to page returns true, then we need to jump to that page b/c that's where it would be
            if (!mKeyIterator.skipToPageContaining(theElement)) {
                mFinished = true;

                return null;
            }
            else {
                KeysCursor aKey = mKeyIterator.next();

                moveToPage(aKey.page, null);
            }
        }

        T aResult = mPageIterator.skipTo(theElement);

        // The target lies beyond this page's remaining values, so the first value of the next page
        // is taken.
        if (aResult == null) {
            moveToNextPage();
            aResult = mFinished ? null : mPageIterator.next();
        }

        // A value beyond mEnd ends the iteration.
        if (mEnd != null && aResult != null && mComparator.compare(aResult, mEnd) > 0) {
            aResult = null;
            mFinished = true;
        }

        // probably overkill
        mFinished = (aResult == null) || (mEnd != null && mComparator.compare(aResult, mEnd) > 0);
        assert aResult == null || mComparator.compare(theElement, aResult) <= 0;

        return aResult;
    }

    private void moveToPage(long theID, T theStart) {
        // Every page load counts as a skipped page in the strategy.
        mCacheStrategy.incrementConsecutiveSkippedPages();

        mCurrPage = mTree.getPage(theID, isCachingOk());
        // Only the end page is bounded by mEnd. Other pages are read in full, or from theStart
        // when it is given.
        if (theID != mEndPageID) {
            mPageIterator = theStart == null ? mCurrPage.iterator() : mCurrPage.iterator(theStart);
        }
        else {
            mPageIterator = mEnd == null ? mCurrPage.iterator() : mCurrPage.iterator(mCurrPage.getFirst(), mEnd);
        }
    }

    /**
     * Caching is allowed once more than mThreshold sequential page advances have been counted.
     */
    private static final class CountStrategy extends AbstractCacheStrategy {
        private final long mThreshold;

        protected CountStrategy(final long theThreshold) {
            mThreshold = theThreshold;
        }

        @Override
        public boolean isCacheOk() {
            return totalSequentialPages > mThreshold;
        }
    }
    private interface CacheStrategy {
        boolean isCacheOk();

        void incrementConsecutiveSkippedPages();

        void incrementConsecutiveSequentialPages();
    }
    /**
     * Each increment resets the other kind's consecutive count; the totals only grow.
     */
    public static abstract class AbstractCacheStrategy implements CacheStrategy {
        protected long numConsecutiveSkippedPages;
        protected long numConsecutiveSeqPageReads;
        protected long totalSequentialPages;
        protected long totalSkippedPages;
        protected long totalPageReads;

        @Override
        public void incrementConsecutiveSequentialPages() {
            numConsecutiveSkippedPages = 0;
            numConsecutiveSeqPageReads++;
            totalSequentialPages++;
            totalPageReads++;
        }

        @Override
        public void incrementConsecutiveSkippedPages() {
            numConsecutiveSeqPageReads = 0;
            numConsecutiveSkippedPages++;
            totalSkippedPages++;
            totalPageReads++;
        }
    }
}

package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysIterator;
import com.selrobex.drasator.index.disk.btree.TreePage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates over a B+Tree in order
 */
class TreePageIterator<T> extends AbstractSkippingIterator<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TreePageIterator.class);

    /**
     * Strategy which determines whether it's ok to create an
     * in-memory cache of a page.
     */
    private interface CacheStrategy {
        /**
         * Return whether it's OK to create a cache
         * @return boolean
         */
        boolean isCacheOk();

        /**
         * Increment the number of skipped pages
         */
        void incrementConsecutiveSkippedPages();

        /**
         * Increment the number of sequential pages
         */
        void incrementConsecutiveSequentialPages();
    }

    /**
     * Base class for cache strategies
     */
    public abstract static class AbstractCacheStrategy implements CacheStrategy {
        /**
         * The consecutive counters reset each other: a skipped page zeroes the sequential run and
         * the reverse. The totals are never reset.
         */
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

    /**
     * Never allow writing to cache
     */
    private static final class NeverAllowCaching extends AbstractCacheStrategy {
        @Override
        public boolean isCacheOk() {
            return false;
        }
    }

    /**
     * Always allow writing to the cache
     */
    @SuppressWarnings("unused")
    private static final class AlwaysAllowCaching extends AbstractCacheStrategy {
        @Override
        public boolean isCacheOk() {
            return true;
        }
    }

    /**
     * Allow caching if the number of read pages exceeds a certain threshold
     */
    private static final class CountStrategy extends AbstractCacheStrategy {
        /**
         * The threshold
         */
        private final long mThreshold;

        protected CountStrategy(final long theThreshold) {
            mThreshold = theThreshold;
        }

        @Override
        public boolean isCacheOk() {
            // With the threshold of 100 used below, caching is allowed from the 101st sequential
            // page read onwards.
            return totalSequentialPages > mThreshold;
        }
    }

    /**
     * The tree to iterate over
     */
    private final BPlusTreeImpl<T> mTree;

    /**
     * The place to end
     */
    private final T mEnd;

    /**
     * The ID of the last page
     */
    private final long mEndPageID;

    /**
     * The iterator over the current page
     */
    private SkippingIterator<T> mPageIterator;

    /**
     * The current page
     */
    private TreePage<T> mCurrPage = null;

    /**
     * The keys iterator
     */
    private KeysIterator<T> mKeyIterator;

    /**
     * Whether we are done
     */
    private boolean mFinished = false;

    /**
     * Whether caching is OK
     */
    private boolean mCachingOk = true;

    private final boolean mCanDisableCaching;

    private final CacheStrategy mCacheStrategy;

    /**
     * Create a new {@link TreePageIterator}.
     * @param theTree
     *          The tree to iterate over
     * @param theStart
     *          The start
     * @param theStartPage
     *          The starting page
     * @param theEnd
     *          The end
     * @param theEndPage
     *          The ending page
     */
    public TreePageIterator(final BPlusTreeImpl<T> theTree,
                            final T theStart,
                            final long theStartPage,
                            final T theEnd,
                            final long theEndPage) {
        super(theTree.comparator());

        // The end-page branch of moveToPage ignores the start element, so a start and end on the
        // same page would lose the lower bound. The two pages must differ.
        assert theStartPage != theEndPage;

        mTree = theTree;
        mEnd = theEnd;
        mEndPageID = theEndPage;
        // When caching is disabled in the configuration, isCacheOk always answers false.
        mCacheStrategy = DrasatorConfiguration.get().INDEX_CACHING_ENABLED ? new CountStrategy(100) : new NeverAllowCaching();

        Keys<T> aKeys = theTree.getKeys();
        // True only when the range spans the whole tree, from the first key page to the last.
        mCanDisableCaching = aKeys.getFirstPage() == theStartPage && aKeys.getLastPage() == theEndPage;

        initStart(aKeys, theStart, theStartPage);

    }

    private void initStart(final Keys<T> theKeys, final T theStart, final long theStartPage) {
        mKeyIterator = theStart == null
                ? theKeys.iterator()
                : theKeys.iteratorFrom(theStart);

        // Consuming the start page's key entry here leaves the key iterator on the following page,
        // which moveToNextPage reads next.
        long aPageID = mKeyIterator.next().page;
        assert theStartPage == aPageID;

        moveToPage(theStartPage, theStart);
    }

    @Override
    public long estimatedSize() {
        // Key entries left, minus those from mEnd onward, times the average elements per page. For
        // example, with 50 entries left, 10 from mEnd, and a tree of 4000 elements over 100 pages:
        // (50 - 10) * 40 = 1600.
        long aPageCount = mKeyIterator.estimatedSize();
        if (mEnd != null) {
            aPageCount -= mTree.getKeys().iteratorFrom(mEnd).estimatedSize();
        }

        double aAvgPageSize = mTree.size()/ (double)mTree.getKeys().size();

        return (long) (aPageCount * aAvgPageSize);
    }

    private boolean isCachingOk() {
        return true;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public boolean hasNext() {
        // This may load the next page, so next() does not depend on hasNext() having been called
        // first.
        moveToNextPage();

        return !mFinished;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public T next() {
        moveToNextPage();

        return mPageIterator.next();
    }

    private void moveToNextPage() {
        while (!mFinished && !mPageIterator.hasNext()) {
            // Finishing a page always counts as a sequential read, even when no page follows.
            mCacheStrategy.incrementConsecutiveSequentialPages();

            // Stops at the end page even if the key iterator still has pages after it.
            if (mKeyIterator.hasNext() && mCurrPage.getID() != mEndPageID) {
                long nextPage = mKeyIterator.next().page;
                moveToPage(nextPage, null);
            }
            else {
                mFinished = true;
            }
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public T skipTo(final T theElement) {
        if (mFinished) {
            return null;
        }

        // The current page is kept only if it has elements left and the target is no greater than
        // its last element. Otherwise the key index is used to jump.
        boolean aStayOnPage = mPageIterator.hasNext() && mComparator.compare(theElement, mCurrPage.getLast()) <= 0;

        if (!aStayOnPage) {
            if (!mKeyIterator.skipToPageContaining(theElement)) {
                mFinished = true;
                return null;
            }

            // After skipToPageContaining, next() yields the entry for the page that can hold the
            // target.
            moveToPage(mKeyIterator.next().page, null);
        }
        T aResult = mPageIterator.skipTo(theElement);

        // The target lies past the rest of this page. The answer is the first element of the
        // following page, and only one page is advanced.
        if (aResult == null) {
            moveToNextPage();

            aResult = mFinished
                    ? null
                    : mPageIterator.next();
        }

        if (mEnd != null && aResult != null && mComparator.compare(aResult, mEnd) >= 0) {
            aResult = null;
        }

        // A null result or one at or beyond mEnd ends the iteration, so later calls return null.
        mFinished = aResult == null;

        // A result is never smaller than the requested element.
        assert (aResult == null || mComparator.compare(theElement, aResult) <= 0);

        return aResult;
    }

    private void moveToPage(final long pageID, final T theStart) {
        // Every page load counts as a skip, so a sequential move records a sequential read and
        // then a skip.
        mCacheStrategy.incrementConsecutiveSkippedPages();

        mCurrPage = mTree.getPage(pageID, isCachingOk());

        // Only the end page is bounded by mEnd. Only the start page uses theStart as a lower
        // bound, and other pages pass null.
        if (pageID != mEndPageID) {
            mPageIterator = theStart == null ? mCurrPage.iterator() : mCurrPage.iterator(theStart);
        }
        else {
            mPageIterator = mEnd == null ? mCurrPage.iterator() : mCurrPage.iterator(mCurrPage.getFirst(), mEnd);
        }
    }
}

package com.selrobex.drasator.index.disk.btree.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.base.Options;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.index.AbstractIndexedCollection;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysInfo;
import com.selrobex.drasator.index.disk.btree.KeysIterator;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageManager;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.google.common.base.Joiner;
import com.google.common.cache.Cache;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.index.IndexUpdateFunctions.insert;
import static com.selrobex.drasator.index.IndexUpdateOptions.ADD_ONLY;
import static com.selrobex.drasator.index.IndexUpdateOptions.function;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * A {@link BPlusTree}
 */
public final class BPlusTreeImpl<T> extends AbstractIndexedCollection<T> implements BPlusTree<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BPlusTreeImpl.class);

    private enum State {
        DIRTY, WRITABLE, READABLE, DISPOSED,
    }

    private State mState;

    private final TreePageManager<T> mPageManager;

    // A lock is used for disposal of this tree.
    private final Lock mDisposeLock = new ReentrantLock();

    // required to create new mKeys
    private final Keys.Factory mKeysFactory;

    private Keys<T> mKeys;

    // when READABLE info about pages that are discarded but unavailable for
    // reuse until disposal of mPrevTree is stored here
    private BPlusTreeImpl<T> mPrevTree;
    // if state is READABLE the list of pages that has been discarded from mPrevTree
    private LongArrayList mMovedPages;

    public BPlusTreeImpl(final PageManager thePageManager, final Keys<T> theKeys, final TreePage.Factory thePageFactory, final Keys.Factory theKeysFactory, 
            final SortedDataCompressor<T> theCompression, final Comparator<T> theComparator, final Cache<CacheKey, TreePage<T>> theCache) {
        this(null, theKeysFactory, theKeys,
                new TreePageManagerImpl<T>(thePageManager, thePageFactory, theCompression, theComparator, theCache));
    }

    private BPlusTreeImpl(final BPlusTreeImpl<T> thePrevTree, final Keys.Factory theKeysFactory, final Keys<T> theKeys, final TreePageManager<T> thePageManager) {
        super(theKeys.comparator());

        checkNotNull(theKeys, "No keys provided");
        checkNotNull(thePageManager, "No pages provided");

        mPrevTree = thePrevTree;

        mKeysFactory = theKeysFactory;
        mKeys = theKeys;
        mPageManager = thePageManager;

        mMovedPages = null;
        mState = State.WRITABLE;
    }

    @Override
    public boolean isReadOnly() {
        return mState == State.READABLE;
    }

    @Override
    public BPlusTreeImpl<T> copy() {
        // Only the newest tree can be copied. Afterwards this tree is a read-only snapshot sharing
        // the page manager with the copy. Pages the copy discards are collected in mMovedPages.
        checkState(mState == State.WRITABLE, "Invalid state: ", mState);
        mState = State.READABLE;

        // this tree has been created from another tree and some of
        // its pages might be disposed (if so mMovedPages must contain
        // the ids of those disposed pages), so the copy must know
        // when page with that id can disposed in order to free it
        mMovedPages = new LongArrayList();
        return new BPlusTreeImpl<T>(this, mKeysFactory, mKeys.copy(), mPageManager);
    }

    /**
     * If tree is in state WRITABLE / DIRTY:
     *  - mPrevTree (if exists) is set to WRITABLE
     *  - mPrevTree (if exists) no longer has page to free
     *  - remove all pages of this tree
     * 
     * If tree is in state READABLE:
     *  - if mPrevTree is null pages set in mMovedPages are freed.
     *  - else mMovedPages are shared with mPrevTree 
     */
    @Override
    public void dispose() {
        mDisposeLock.lock();
        try {
            // state of trees already disposed is not updated
            while (mPrevTree != null) {
                mPrevTree.mDisposeLock.lock();
                if (mPrevTree.mState != State.DISPOSED) {
                    break;
                }
                mPrevTree.mDisposeLock.unlock();
                mPrevTree = mPrevTree.mPrevTree;
            }

            // Only the newest tree of a chain is WRITABLE or DIRTY, since copy turns the source
            // READABLE. Dropping it with no live older tree frees every page it references.
            if (mState == State.WRITABLE || mState == State.DIRTY) {
                // set previous tree to WRITABLE
                if (mPrevTree == null) {
                    // if there is no prev tree free all
                    for (KeysCursor<T> aCursor : mKeys) {
                        long aPageID = aCursor.page;
                        mPageManager.freePage(aPageID);
                    }
                } else {
                    mPrevTree.mState = State.WRITABLE;
                    // The older tree becomes the newest again and still references the pages this
                    // tree discarded, so its pending list is dropped rather than freed.
                    mPrevTree.mMovedPages = null;
                }
            } else if (mState == State.READABLE) {
                // free movedPages if there is no prev tree
                // link pages to move to prev tree if exists

                if (mPrevTree == null) {
                    // No live older tree remains, so nothing else references these discarded
                    // pages.
                    for (LongCursor aCursor : mMovedPages) {
                        mPageManager.freePage(aCursor.value);
                    }
                } else {
                    // Older live trees may still reference these pages, so freeing is deferred
                    // until that tree is disposed too.
                    mPrevTree.mMovedPages.addAll(mMovedPages);
                }
            }
            mMovedPages = null;
            mKeys = null;
            mState = State.DISPOSED;
        }
        finally {
            mDisposeLock.unlock();
            if (mPrevTree != null) {
                mPrevTree.mDisposeLock.unlock();
            }
        }
    }

    public TreePage<T> getPage(final long theID, final boolean theOkToAddToCache) {
        return mPageManager.getPage(theID, theOkToAddToCache);
    }

    private TreePage<T> getPage(final T theValue, final boolean theCachingOk) {
        checkState(mState != State.DISPOSED, "Invalid state: ", mState);

        final long pageID = mKeys.getPage(theValue);
        if (pageID != -1) {
            return getPage(pageID, theCachingOk);
        }

        return null;
    }

    @Override
    public boolean contains(final T theValue) {
        return contains(theValue, true);
    }

    @Override
    public T get(final T theValue) throws IndexException {
        return get(theValue, true);
    }

    @Override
    public long size() {
        checkState(mState != State.DISPOSED, "Invalid state: ", mState);
        return mKeys.getTotalSize();
    }

    public Keys<T> getKeys() {
        return mKeys;
    }

    public TreePageManager<T> getPageManager() {
        return mPageManager;
    }

    @Override
    public SkippingIterator<T> iterator(final T theBegin, final T theEnd) {
        return iterator(theBegin, theEnd, true);
    }

    /**
     * Get the page id of the page containing START theStart
     */
    private long getStartPageID(final T theStart) {
        long aPage = -1;
        if (theStart != null) {
            aPage = mKeys.getPage(theStart);
        }

        // A begin that maps to no page falls back to the first page, so iteration starts at the
        // lowest element.
        if (aPage == -1) {
            return mKeys.getFirstPage();
        } 
        else {
            return aPage;
        }
    }

    /**
     * Get the page id of the page containing END theEnd
     */
    private long getEndPageID(final T theEnd) {
        return (theEnd == null ? mKeys.getLastPage() : mKeys.getPage(theEnd));
    }

    @Override
    public SkippingIterator<T> iterator(final T theBegin) {
        return iterator(theBegin, null, true);
    }

    @Override
    public SkippingIterator<T> iterator() {
        return iterator(null, null, true);
    }

    /**
     * A page dropped while an older snapshot is live cannot be freed yet. It is queued in that
     * snapshot's list and freed when the last tree that could see it is disposed.
     */
    private void freePage(final long thePageID) {
        // search first not disposed previous tree if exists
        while (mPrevTree != null) {
            mPrevTree.mDisposeLock.lock();
            if (mPrevTree.mState != State.DISPOSED) {
                break;
            }
            mPrevTree.mDisposeLock.unlock();
            mPrevTree = mPrevTree.mPrevTree;
        }

        if (mPrevTree == null) {
            mPageManager.freePage(thePageID);
        } else {
            try {
                mPrevTree.mMovedPages.add(thePageID);
            }
            finally {
                mPrevTree.mDisposeLock.unlock();
            }
        }
    }

    private void freeAllPages() {

        // search first not disposed previous tree if exists
        while (mPrevTree != null && mPrevTree.mState == State.DISPOSED) {
            mPrevTree = mPrevTree.mPrevTree;
        }

        if (mPrevTree == null) {
            for (KeysCursor<T> aCursor : mKeys) {
                mPageManager.freePage(aCursor.page);
            }
        } 
        else {
            for (KeysCursor<T> aCursor : mKeys) {
                mPrevTree.mMovedPages.add(aCursor.page);
            }
        }
    }

    @Override
    public void persist() throws IndexException {

        // This relies on enum order: DIRTY and WRITABLE are the only states with ordinal at most
        // WRITABLE. Reordering State changes what this check and those in clear and sortedUpdater
        // accept.
        checkState(mState.ordinal() <= State.WRITABLE.ordinal(), "Invalid state: ", mState);

        try {
            // persist keys if dirty
            if (mState == State.DIRTY) {
                mKeys.persist();
            }
            mState = State.WRITABLE;
        }
        catch (IOException e) {
            throw new IndexException("Unable to persist B+Tree keys", e);
        }
    }

    @Override
    public void clear() throws IndexException {
        checkState(mState.ordinal() <= State.WRITABLE.ordinal(), "Invalid state: ", mState);

        // Marked DIRTY first so that persist writes the emptied keys.
        mState = State.DIRTY;
        freeAllPages();
        mKeys.clear();
    }

    public String debugString() throws IndexException {

        final StringBuilder sb = new StringBuilder();
        for (KeysCursor<T> aCursor : mKeys) {
            final long pageID = aCursor.page;
            sb.append(aCursor.key).append("->").append(pageID);
            sb.append(" ");
            TreePage<T> aPage = getPage(pageID, false);
            Joiner.on(",").appendTo(sb, aPage);

            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "BPlusTree(" + System.identityHashCode(this) + ")";
    }

    @Override
    public List<SkippingIterator<T>> iterators(int theCount) {
        checkState(mState != State.DISPOSED, "Invalid state: ", mState);

        List<T> aKeyPartitions = mKeys.partitionKeys(theCount);

        List<SkippingIterator<T>> aResult = Lists.newArrayListWithExpectedSize(theCount);

        int i;
        for (i = 0; i < aKeyPartitions.size(); i++) {
            T aStartKey = aKeyPartitions.get(i);
            // Each range ends where the next begins. The last one is open-ended.
            T aEndKey = i == aKeyPartitions.size() - 1 ? null : aKeyPartitions.get(i + 1);
            aResult.add(iterator(aStartKey, aEndKey));
        }
        // partitionKeys may return fewer partitions than asked for. Empty iterators pad the list
        // so it always holds theCount entries.
        for (; i < theCount; i++) {
            aResult.add(SkippingIterators.<T> emptyIterator());
        }

        return aResult;
    }

    public SkippingIterator<T> iterator(final boolean theCachingEnabled) {
        return iterator(null, null, theCachingEnabled);
    }

    public SkippingIterator<T> iterator(final T theBegin, final boolean theCachingEnabled) {
        return iterator(theBegin, null, theCachingEnabled);
    }

    public SkippingIterator<T> iterator(final T theBegin, final T theEnd, final boolean theCachingEnabled) {
        checkState(mState != State.DISPOSED, "Invalid state: ", mState);

        final long startPageID = getStartPageID(theBegin);
        final long endPageID = getEndPageID(theEnd);

        // -1 means no page holds the end, which includes an empty tree, so nothing can be
        // returned.
        if (endPageID == -1) {
            return SkippingIterators.emptyIterator();
        }

        // A single page is iterated directly, with only the bounds actually given.
        if (startPageID == endPageID) {
            if (theEnd != null) {
                return getPage(startPageID, theCachingEnabled).iterator(theBegin, theEnd);
            } 
            else if (theBegin != null) {
                return getPage(startPageID, theCachingEnabled).iterator(theBegin);
            } else {
                return getPage(startPageID, theCachingEnabled).iterator();
            }
        }

        return new TreePageIterator<T>(this, theBegin, startPageID, theEnd, endPageID);
    }

    public boolean contains(final T theValue, final boolean theCachingEnabled) {
        try {
            final TreePage<T> aPage = getPage(theValue, theCachingEnabled);

            if (aPage == null) {
                return false;
            } else {
                return aPage.contains(theValue);
            }
        }
        catch (Exception e) {
            // Any failure while reading a page is logged and reported as absent rather than
            // thrown.
            LOGGER.warn("Problem acessing page with value = " + theValue, e);
            return false;
        }
    }

    public T get(final T theValue, final boolean theCachingEnabled) throws IndexException {
        final TreePage<T> aPage = getPage(theValue, theCachingEnabled);
        if (aPage != null) {
            return aPage.get(theValue);
        }
        return null;
    }

    @Override
    public ExternalSorter<T> sorter(final Options theOptions) {
        return mPageManager.sorter(theOptions);
    }

    @Override
    protected IndexUpdater<T> sortedUpdater(final Options theOptions) {

        checkState(mState.ordinal() <= State.WRITABLE.ordinal(), "Invalid state: ", mState);

        final IndexUpdateFunction<T> aFunction = function(theOptions);
        // For a non-empty tree, ADD_ONLY turns on eager splitting of nearly full pages.
        final boolean isAddOnly = theOptions.is(ADD_ONLY);
        final boolean isEmpty = size() == 0;

        // An empty tree is built straight from the sorted input. Add-only input skips the update
        // function.
        return isEmpty ? (isAddOnly ? new EmptyBulkInserter(aFunction) : new EmptyBulkUpdater(aFunction)) : new NonEmptyBulkUpdater(theOptions);
    }


    private class EmptyBulkInserter extends IndexUpdaterBase<T> {

        // collected elements and pages
        private final ObjectArrayList<T> mKeyValues;
        private final LongArrayList mPositions;
        private PageObjectWriter<T> mObjectWriter;

        public EmptyBulkInserter(IndexUpdateFunction<T> theUpdateFunction) {
            super(theUpdateFunction);

            mKeyValues = new ObjectArrayList<T>();
            mPositions = new LongArrayList();

            // Create the writer and add a listener to collect the keys
            // and position of each page
            // this listener has not to be removed --> the write is reused
            mObjectWriter = mPageManager.getObjectWriter();
            mObjectWriter.listener(new PageListener<T>() {

                @Override
                public void pageCreated(long thePageID, T theFirst, T theLast, int theCount) {
                    // Each written page contributes its first element and page id. These pairs
                    // later become the tree's keys, in write order.
                    mKeyValues.add(theFirst);
                    mPositions.add(thePageID);
                }
            });

        }

        /**
         * Set the size limit for newly created page
         * @param theLimit limit in number of bytes
         */
        private void setPageLimit(int theLimit) {
            mObjectWriter.limit(theLimit);
        }

        /**
         * Get the number of objects in current page cache
         * @return the number of objects in current page cache
         */
        private int getPageObjectCount() {
            return mObjectWriter.getPageObjectCount();
        }

        /**
         * Add information for an existing page that is reused unchanged. This method is useful
         * when adding pages discovered when updating an existing tree
         * @param thePageID the page id
         * @param theFirst the first element of the page
         * @throws IndexException
         */
        private void addNewPage(long thePageID, T theFirst) throws IndexException {
            try {
                // first flush data from writer
                mObjectWriter.flush();

                mKeyValues.add(theFirst);
                mPositions.add(thePageID);
            } catch (IOException e) {
                throw new IndexException(e);
            }
        }

        @Override
        public Result value(T theElement, IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
            return value(theElement);
        }

        @Override
        public Result value(T theElement) throws IndexException {
            mSize++;

            try {
                if (mListener != null) {
                    mListener.added(theElement);
                }
                mObjectWriter.write(theElement);
                return Result.ADDED;
            }
            catch (Exception e) {
                throw new IndexException(e);
            }
        }

        @Override
        public void values(BufferList<T> theBuffer) throws IndexException {
            mSize += theBuffer.size();
            try {
                if (mListener == null) {
                    mObjectWriter.write(theBuffer);
                } else {
                    for (T aValue : theBuffer) {
                        mListener.added(aValue);
                        mObjectWriter.write(aValue);
                    }
                }
            }
            catch (Exception e) {
                throw new IndexException(e);
            }
        }

        @Override
        public void finish() throws IndexException {
            finish(mSize);
        }

        // totalSize can be different from mSize if used to finished bulk uploads
        private void finish(long mTotalCount) throws IndexException {

            try {
                mObjectWriter.flush();

                // create mKeys using the collected pages and the given total count
                final KeysInfo<T> aKeysInfo = new ArrayKeysInfo<T>(mKeyValues.buffer, mPositions.buffer, mKeyValues.elementsCount, mTotalCount);
                mKeys = mKeysFactory.create(mKeys.getIO(), aKeysInfo, BPlusTreeImpl.this.comparator());
                // The new keys exist only in memory until persist writes them.
                mState = State.DIRTY;

                if (mListener != null) {
                    mListener.finish();
                }
            }
            catch (IOException e) {
                throw new IndexException(e);
            }

        }

        @Override
        public long size() {
            return mSize;
        }

    }

    private class EmptyBulkUpdater extends EmptyBulkInserter {

        public EmptyBulkUpdater(IndexUpdateFunction<T> theUpdateFunction) {
            super(theUpdateFunction);
        }

        @Override
        public Result value(T theElement, IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
            // The tree is empty, so there is never an existing value to pass. A null result drops
            // the element.
            final T aValue = theUpdateFunction.apply(null, theElement);
            return aValue == null ? Result.IGNORED : super.value(aValue);
        }

        @Override
        public Result value(T theElement) throws IndexException {
            return value(theElement, getUpdateFunction());
        }

        @Override
        public void values(BufferList<T> theBuffer) throws IndexException {
            for (T aValue : theBuffer) {
                value(aValue);
            }
        }

    }

    /**
     * Optimized algorithm for traversing a {@link BPlusTree} and replacing previously existing
     * values with "updated" values based on the provided function.
     *
     * This algorithm also handles values which fall <em>outside</em>
     * of the existing tree's value ranges, e.g. a tree with values {@code 1,2} and provided
     * {@code 3,4}; in this case the provided values are considered to fall into the last tree
     * page in order to simplify updating the tree for out of range values.
     */
    private class NonEmptyBulkUpdater extends IndexUpdaterBase<T> {

        private final EmptyBulkInserter mBuilder;

        // to iterate on keys (in order to avoid using getPage at each iteration)
        private final KeysIterator<T> mKeysIterator;
        // to iterate on current updated page
        private Iterator<T> mPageIterator;
        // current object from mPageIterator
        private T mCurr = null;
        // if the current element has been updated
        private boolean mCurrUpdated = false;
        // id of the page currently being updated, -1 if none
        private long mLastPage = -1;
        // count update and differences
        private long mCountUpdate = 0;

        private boolean mEagerSplit;

        // debug infos
        private long elementUpdated = 0;
        private long mInitPageCount = BPlusTreeImpl.this.mKeys.size(); // initial number of pages
        private int mSkippedPages = 0;
        private int mUpdatedPages = 0;
        private int mSplitPages = 0;
        private long startTime = System.currentTimeMillis();

        public NonEmptyBulkUpdater(Options theOptions) {
            super(function(theOptions));

            mEagerSplit = theOptions.is(ADD_ONLY);
            // The builder uses plain insert because the update function has already been applied
            // by this class.
            mBuilder = new EmptyBulkInserter(insert());
            mKeysIterator = BPlusTreeImpl.this.mKeys.iterator();
            mPageIterator = null;
        }

        /**
         * Moves the internal tree iterator to the page which potentially contains the provided {@code element}
         *
         * @param theElement the value to move the iterator to contain
         * @return {@code true} iff the current value of the iterator <em>exactly</em> matches the provided {@code element}
         */
        private boolean moveToPageContaining(T theElement) throws IndexException {
            // try to avoid move the page iterator

            if (mCurr != null) {
                // mCurr has been read from the page but not yet written. If it is not smaller than
                // the element, the element sorts at or before it and no move is needed. An equal
                // compare means found.
                int aCmp = comparator().compare(mCurr, theElement);
                if (aCmp >= 0) {
                    return aCmp == 0;
                }
                // to fast forward next need to process this key
                mBuilder.value(mCurr);
                if (mCurrUpdated) {
                    mListener.added(mCurr);
                    mCurrUpdated = false;
                }
                mCurr = null; // force first part of the algorithm
            }

            // The page must change when none is open, or when the next page starts at or before
            // the element. Otherwise the element belongs in the open page.
            if (mLastPage == -1 || (mKeysIterator.hasNext() && comparator().compare(mKeysIterator.peek().key, theElement) <= 0)) {

                // The value is on the next page...

                // If the previous page has not been processed move all elements to the new tree
                if (mLastPage != -1) {
                    // The open page is being left, so its remaining elements are rewritten through
                    // the builder. The old page is then released, because the new tree no longer
                    // references it.
                    while (mPageIterator.hasNext()) {
                        mBuilder.value(mPageIterator.next());
                    }
                    freePage(mLastPage);
                    mLastPage = -1;
                }

                while (mKeysIterator.hasNext()) {
                    final KeysCursor<T> aCursor = mKeysIterator.next();

                    // if exists a next page
                    if (mKeysIterator.hasNext()
                            // and its first key is not after the requested element, this page can be skipped
                            && (comparator().compare(mKeysIterator.peek().key, theElement) <= 0)) {
                        mSkippedPages++;
                        // reuse this page as is in the builder
                        mBuilder.addNewPage(aCursor.page, aCursor.key);
                    } 
                    else {
                        mUpdatedPages++;
                        mLastPage = aCursor.page;

                        TreePage<T> aPage = getPage(mLastPage, true);

                        // split nearly full pages when nothing is pending in the builder
                        if (mEagerSplit //
                                && mBuilder.getPageObjectCount() == 0) {
                            // ratio between limit and max size
                            // will be used to set the builder limit
                            double aFactor = 0.8;

                            double aPageSize = aPage.getMaxSize();
                            double aFillRatio = aPage.getByteCount() / aPageSize;
                            // Example: max size 8192 bytes and more than 7782 bytes used gives a
                            // builder limit of (int) 6553.6 = 6553. New pages are then written
                            // about 80% full, leaving room for later inserts.
                            if (aFillRatio > 0.95) {
                                int aPageLimit = (int) (aPageSize * aFactor);
                                mBuilder.setPageLimit(aPageLimit);
                                mSplitPages++;
                            }
                        }

                        mPageIterator = aPage.iterator();
                        break;
                    }
                }
            }

            // iterate on page values
            if (mPageIterator.hasNext()) {
                mCurr = mPageIterator.next();
            }

            // A null mCurr means the page is exhausted. It is treated as greater, so the element
            // is reported as not found.
            int aCmp = mCurr == null ? 1 : comparator().compare(mCurr, theElement);
            // Existing elements smaller than the requested one are copied to the builder
            // unchanged, keeping the output sorted.
            while (aCmp < 0) {
                mBuilder.value(mCurr);

                // Try to advance the iterator if it's not already finished
                if (mPageIterator.hasNext()) {
                    mCurr = mPageIterator.next();
                    aCmp = comparator().compare(mCurr, theElement);
                } 
                else {
                    // mark as finished
                    mCurr = null;
                    aCmp = 1;
                }
            }

            return aCmp == 0;
        }

        @Override
        public Result value(T theElement, IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
            elementUpdated++;

            boolean aFound = moveToPageContaining(theElement);

            // Apply the update function, whatever that happens to be!
            T aCurr = theUpdateFunction.apply(aFound ? mCurr : null, theElement);

            // The <code>element</code> exists in the tree, what happened
            if (aFound) {
                boolean aRemoved = aCurr == null;
                if (aRemoved) {
                    if (mListener != null) {
                        mListener.removed(mCurr);
                        mCurrUpdated = false;
                    }
                    // Clearing mCurr keeps the removed value from being written to the builder.
                    mCurr = null;
                    // mCountUpdate is the net change in element count: removals -1, additions +1,
                    // updates 0. Example: 100 elements, 3 adds and 1 removal give 102 at finish.
                    mCountUpdate--;
                    return Result.REMOVED;
                } 
                // if objects are "==" do nothing

                // otherwise keep the new value as the current one
                if (mCurr != aCurr) {
                    mCurr = aCurr;
                    // mCurrUpdated is only ever true when a listener exists, which is why
                    // mListener is used without a null check at 646 and 786.
                    mCurrUpdated = mListener != null;
                    return Result.UPDATED;
                }

            } 
            else if (aCurr != null) {
                // the <code>element</code> wasn't in the tree, but the update
                // function returned something to be persisted in the tree.
                if (mListener != null) {
                    mListener.added(aCurr);
                }
                mBuilder.value(aCurr);
                mCountUpdate++;
                return Result.ADDED;
            }

            // this value matched nothing and the update function didn't want
            // to put something in the tree.
            return Result.IGNORED;
        }

        public void finish() throws IndexException {

            // Without any processed value the builder is never finished, so mKeys and every page
            // stay as they were.
            if (mPageIterator == null) {
                // No value has been processed so the tree is unchanged
                return;
            }

            // ensure to move the last element left
            if (mCurr != null) {
                mBuilder.value(mCurr);
                if (mCurrUpdated) {
                    mListener.added(mCurr);
                }
            }

            // Continue copying elements from the current subtree until that subtree is exhausted
            while (mPageIterator.hasNext()) {
                mBuilder.value(mPageIterator.next());
            }

            // Continue copying entire subtrees until there are no more subtrees left
            while (mKeysIterator.hasNext()) {
                final KeysCursor<T> aCursor = mKeysIterator.next();
                // reuse this page as is in the builder
                mBuilder.addNewPage(aCursor.page, aCursor.key);
            }

            if (mListener != null) {
                mListener.finish();
            }

            // free the last updated page if any
            if (mLastPage != -1) {
                freePage(mLastPage);
            }

            // Fill the builder with the final page, which might be the only one!
            mBuilder.finish(BPlusTreeImpl.this.mKeys.getTotalSize() + mCountUpdate);

            if (elementUpdated > 0 //
                    && LOGGER.isDebugEnabled()) {

                long aTime = System.currentTimeMillis() - startTime;

                LOGGER.debug(String.format(
                        "Tree updated: %,d final: %,d pages: %,d (%,d init) (%,d updated) (%,d skipped) (%,d split) page/entry: %,d time: %s speed: %1.1fK tps",
                        elementUpdated, mKeys.getTotalSize(), mKeys.size(), mInitPageCount, mUpdatedPages, mSkippedPages, mSplitPages, mKeys.size() == 0 ? 0
                                : mKeys.getTotalSize() / mKeys.size(), DurationFormat.LONG.format(aTime), (float) elementUpdated / aTime));
            }
        }

        @Override
        public long size() {
            // Counts only elements written through the builder, not those on pages reused
            // unchanged.
            return mBuilder.size();
        }

    }
}

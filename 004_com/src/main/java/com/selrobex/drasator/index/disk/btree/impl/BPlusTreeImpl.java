package com.selrobex.drasator.index.disk.btree.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.cache.SharedLongCache;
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
import com.selrobex.drasator.index.IndexUpdateFunctions;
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
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * <p>A B+Tree implementation which maintains an index over a set of keys, associating values to pages based on the key.</p>
 */
public final class BPlusTreeImpl<T> extends AbstractIndexedCollection<T> implements BPlusTree<T> {

	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BPlusTreeImpl.class);

	private BPlusTreeImpl<T> mPrevTree;

	private State mState;
	/**
	 * Keys to the tree.
	 */
	private Keys<T> mKeys;

	private LongArrayList mMovedPages;

	/**
	 * A pager used to get and manage pages in this tree
	 */
	private final TreePageManager<T> mPageManager;

	/**
	 * The factory to use to create {@link Keys} instances
	 */
	private final Keys.Factory mKeysFactory;

	/**
	 * Create a new tree based on the provided pager.
	 *
	 * Optimally the pager should have a cache enabled to help speed up navigating the tree.
	 *
	 *
	 * @param theFile        the source of pages
	 * @param theKeys        the keys to use to create a new tree
	 * @param theKeysFactory the factory to create new keys
	 */
	public BPlusTreeImpl(final PageManager theFile, final Keys<T> theKeys, final TreePage.Factory thePageFactory, final Keys.Factory theKeysFactory, final SortedDataCompressor<T> theCompression, final Comparator<T> theComparator, final SharedLongCache<TreePage<T>> theCache) {
		this(null, theKeysFactory, theKeys, new TreePageManagerImpl<>(theFile, thePageFactory, theCompression, theComparator, theCache));
	}

	private BPlusTreeImpl(final BPlusTreeImpl<T> thePrevTree, final Keys.Factory theKeysFactory, final Keys<T> theKeys, final TreePageManager<T> thePageManager) {
		super(theKeys.comparator());
		checkNotNull(theKeys, "No keys provided");
		checkNotNull(thePageManager, "No pages provided");
		mPrevTree = thePrevTree;
		mKeysFactory = theKeysFactory;
		mKeys = theKeys;
		mPageManager = thePageManager;
		this.mMovedPages = null;
		mState = State.WRITABLE;
	}
	
	@Override
	public boolean isReadOnly() {
		return mState == State.READABLE;
	}

	@Override
	public BPlusTreeImpl<T> copy() {
		checkState(mState == State.WRITABLE, "Invalid state: ", mState);
		mState = State.READABLE;
		// Once copied, this tree becomes a read-only snapshot that shares keys and pages with the
		// new tree. Pages the newer tree drops are collected here instead of being freed while
		// this snapshot can still read them.
		mMovedPages = new LongArrayList();
		return new BPlusTreeImpl<>(this, mKeysFactory, mKeys, mPageManager);
	}
	
	/**
	 * Order matters: checks of ordinal() <= WRITABLE accept exactly DIRTY and WRITABLE.
	 */
	private enum State {
		DIRTY, WRITABLE, READABLE, DISPOSED
	}

	private final Lock mDisposeLock = new ReentrantLock();

	@Override
	public void dispose() {
		// Lock order is always this tree's lock first, then its predecessor's. The loop skips
		// predecessors that are already disposed and leaves the first live one locked, so it
		// cannot be disposed while its page lists are changed; the finally block releases it.
		mDisposeLock.lock();
		try {
			while (true) {
				if (mPrevTree != null) {
					mPrevTree.mDisposeLock.lock();
					if (mPrevTree.mState != State.DISPOSED) {
						break;
					}
					mPrevTree.mDisposeLock.unlock();
					mPrevTree = mPrevTree.mPrevTree;
				}
				else {
					break;
				}
			}

			if (mState == State.WRITABLE || mState == State.DIRTY) {
				final boolean aHasPrevTree = mPrevTree != null;
				// Pages this tree wrote that its live predecessor does not also reference belong
				// to this tree alone and are freed. Shared pages stay with the predecessor, which
				// becomes writable again below.
				if (aHasPrevTree && mPrevTree.size() != 0) {
					final LongHashSet aNewPages = new LongHashSet();
					for (final KeysCursor<T> aKey : mKeys) {
						aNewPages.add(aKey.page);
					}
					for (final KeysCursor<T> aKey : mPrevTree.getKeys()) {
						aNewPages.remove(aKey.page);
					}
					for (final LongCursor aCursor : aNewPages) {
						mPageManager.freePage(aCursor.value);
					}
				}
				else {
					for (final KeysCursor<T> aCursor : mKeys) {
						final long aPageID = aCursor.page;
						mPageManager.freePage(aPageID);
					}
				}
				if (aHasPrevTree) {
					mPrevTree.mState = State.WRITABLE;
					mPrevTree.mMovedPages = null;
				}
			}
			else if (mState == State.READABLE) {
				final boolean aHasPrevTree = mPrevTree != null;
				if (aHasPrevTree && mPrevTree.size() != 0) {
					mPrevTree.mMovedPages.addAll(mMovedPages);
				}
				else {
					for (final LongCursor cursor : mMovedPages) {
						mPageManager.freePage(cursor.value);
					}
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

    /**
	 * Gets the actual page information for the given page id
	 *
	 * @param theID      the page to get
     * @param okToCache  whether the page may be added to the cache
     */
	public TreePage<T> getPage(final long theID, final boolean okToCache) {
		return mPageManager.getPage(theID, okToCache);
	}

	/**
	 * Returns the page which could contain the given value
	 *
     *
     * @param theValue     the value to check the page for
     * @param theCachingOk whether the page may be added to the cache
     * @return the page information or {@code null} if none could be found.
	 */
	private TreePage<T> getPage(final T theValue, final boolean theCachingOk) {
        checkState(mState != State.DISPOSED, "Invalid state: ", mState);
		// -1 means no page can hold the value.
		final long pageID = mKeys.getPage(theValue);
		if (pageID != -1) {
			return getPage(pageID, theCachingOk);
		}
		else {
			return null;
		}
	}

	@Override
	public boolean contains(final T theValue) {
		return contains(theValue, true);
	}

	@Override
	public T get(final T theValue) throws IndexException {
		return get(theValue, true);
	}

    /**
	 * {@inheritDoc}
	 */
	@Override
	public long size() {
		checkState(mState != State.DISPOSED, "Invalid state: ", mState);
		return mKeys.getObjectCount();
	}

	/**
	 * Returns the keys found in this B+Tree.
	 *
	 * @return the keys
	 */
	@Override
	public Keys<T> getKeys() {
		checkState(mState != State.DISPOSED, "Invalid state: ", mState);
		return mKeys;
	}

	/**
	 * Returns the pager associated with this B+Tree
	 *
	 * @return the pager
	 */
	public TreePageManager<T> getPageManager() {
		return mPageManager;
	}

    /**
	 * {@inheritDoc}
	 */
	@Override
	public SkippingIterator<T> iterator(final T theBegin, final T theEnd) {
		return iterator(theBegin, theEnd, true);
	}


	private long getStartPageID(final T theStart) {
		long aPage = -1;
		if (theStart != null) {
			aPage = mKeys.getPage(theStart);
		}
		// A start value below every key maps to no page, so the scan begins at the first page.
		if (aPage == -1) {
			aPage = mKeys.getFirstPage();
		}

		return aPage;
	}

	private long getEndPageID(final T theEnd) {

		return theEnd == null ? mKeys.getLastPage() : mKeys.getPage(theEnd);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public SkippingIterator<T> iterator(final T theBegin) {
        return iterator(theBegin, null, true);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public SkippingIterator<T> iterator() {
		return iterator(null, null, true);
	}

	/**
	 * A page is freed at once only when no live older tree exists. Otherwise it is parked in that
	 * tree's moved list and freed when that tree is disposed.
	 */
	private void freePage(final long thePageID) {
		mDisposeLock.lock();
		try {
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
			}
			else {
				mPrevTree.mMovedPages.add(thePageID);
			}
		}
		finally {
			if (mPrevTree != null) {
				mPrevTree.mDisposeLock.unlock();
			}
			mDisposeLock.unlock();
		}
	}

	private void freeAllPages() {
		while (mPrevTree != null && mPrevTree.mState == State.DISPOSED) {
			mPrevTree = mPrevTree.mPrevTree;
		}
		if (mPrevTree == null) {
			for (final KeysCursor<T> aCursor : mKeys) {
				mPageManager.freePage(aCursor.page);
			}
		} else {
			for (final KeysCursor<T> aCursor : mKeys) {
				mPrevTree.mMovedPages.add(aCursor.page);
			}
		}
	}

	@Override
	public void persist() throws IndexException {
		// Only DIRTY trees write their keys. Both DIRTY and WRITABLE end as WRITABLE.
		checkState(mState.ordinal() <= State.WRITABLE.ordinal(), "Invalid state: ", mState);
		try {
			if (mState == State.DIRTY) {
				mKeys.persist();
			}
			mState = State.WRITABLE;
		}
		catch (final IOException e) {
			throw new IndexException("Unable to persist B+Tree keys", e);
		}
	}

	@Override
	public void clear() throws IndexException {
		checkState(mState.ordinal() <= State.WRITABLE.ordinal(), "Invalid state: ", mState);
		// The tree is marked dirty before its pages are released, so the empty keys get persisted.
		mState = State.DIRTY;
		freeAllPages();
		mKeys = mKeysFactory.createEmpty(mKeys.getIO(), comparator());
	}

	/**
	 * Used for debugging purposes.
	 */
	public String debugString() throws IndexException {
		final StringBuilder sb = new StringBuilder();
		for (final KeysCursor<T> aCursor : mKeys) {
			final long pageID = aCursor.page;
			sb.append(aCursor.key).append("->").append(pageID);
			sb.append(" ");

			final TreePage<T> aPage = getPage(pageID, false);
			try (CloseableIterator<T> aPageIter = aPage.iterator()) {
				Joiner.on(",").appendTo(sb, aPageIter);
			}

			sb.append("\n");
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "BPlusTree(" + System.identityHashCode(this) + ")";
	}

	@Override
	public List<SkippingIterator<T>> iterators(final int theCount) {
		checkState(mState != State.DISPOSED, "Invalid state: ", mState);

		final List<T> aKeyPartitions = mKeys.partitionKeys(theCount);

		final List<SkippingIterator<T>> aResult = Lists.newArrayListWithExpectedSize(theCount);
		int i;
		for (i = 0; i < aKeyPartitions.size(); i++) {
			final T aStartKey = aKeyPartitions.get(i);
			// The last partition has no upper bound.
			final T aEndKey = i == aKeyPartitions.size() - 1 ? null : aKeyPartitions.get(i + 1);
			aResult.add(iterator(aStartKey, aEndKey));
		}
		// since some of the partitions could have been empty, we need to fill these in with a no-op iterator
		for (; i < theCount; i++) {
			aResult.add(SkippingIterators.<T>emptyIterator());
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

		// No page can hold the end value, so the range is empty.
		if (endPageID == -1) {
			return SkippingIterators.emptyIterator();
		}
		else if (startPageID ==  endPageID) {
			if (theEnd != null) {
				return getPage(startPageID, theCachingEnabled).iterator(theBegin, theEnd);
			}
			else if (theBegin != null) {
				return getPage(startPageID, theCachingEnabled).iterator(theBegin);
			}
			else {
				return getPage(startPageID, theCachingEnabled).iterator();
			}
		}
		else {
			return new TreePageIterator<>(this, theBegin, startPageID, theEnd, endPageID);
		}
	}

	public boolean contains(final T theValue, final boolean theCachingEnabled) {
		try {
			final TreePage<T> page = getPage(theValue, theCachingEnabled);

			if (page == null) {
				return false;
			}
			return page.contains(theValue);
		} catch (final Exception e) {
			LOGGER.warn("Problem acessing page with value = " + theValue, e);
			throw new RuntimeException("Problem acessing page with value = " + theValue, e);
		}
	}

	public T get(final T theValue, final boolean theCachingEnabled) throws IndexException {
		final TreePage<T> page = getPage(theValue, theCachingEnabled);

		if (page != null) {
			return page.get(theValue);
		}
		else {
			return null;
		}
	}

	@Override
	public ExternalSorter<T> sorter(final Options theOptions) {
		return mPageManager.sorter(theOptions);
	}

	@Override
	protected IndexUpdater<T> sortedUpdater(final Options theOptions) {
		checkState(mState.ordinal() <= State.WRITABLE.ordinal(), "Invalid state: ", mState);

		final IndexUpdateFunction<T> aFunction = IndexUpdateOptions.function(theOptions);

		final boolean isInsertOnly = theOptions.get(IndexUpdateOptions.UPDATE_TYPE) == IndexUpdateOptions.UpdateType.INSERT_ONLY;

		final boolean isEmpty = size() == 0;

		// An empty tree has no pages to merge with, so values are written straight into new pages.
		// The updater variant passes null as the existing value.
		return isEmpty
		       ? (isInsertOnly ? new EmptyBulkInserter(aFunction) : new EmptyBulkUpdater(aFunction))
		       : new NonEmptyBulkUpdater(theOptions);
	}

	private class EmptyBulkUpdater extends EmptyBulkInserter {
		public EmptyBulkUpdater(final IndexUpdateFunction<T> theUpdateFunction) {
			super(theUpdateFunction);
		}

		@Override
		public Result value(final T theElement, final IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
			final T aValue = theUpdateFunction.apply(null, theElement);

			return aValue == null
			       ? Result.IGNORED
			       : super.value(aValue);
		}

		@Override
		public Result value(final T theElement) throws IndexException {
			return value(theElement, getUpdateFunction());
		}

		@Override
		public void values(final BufferList<T> theBuffer) throws IndexException {
			for (final T aValue : theBuffer) {
				value(aValue);
			}
		}
	}

	/**
	 * An updater/value receiver for empty B+Trees.
	 *
	 */
	private class EmptyBulkInserter extends IndexUpdaterBase<T> {

		/** All key values and positions stored sequentially as they are determined */
		private final ObjectArrayList<T> mKeyValues = new ObjectArrayList<T>();
		private final LongArrayList      mPositions = new LongArrayList();
		private PageObjectWriter<T>      mObjectWriter;
		private long                     mByteCount = 0;

		public EmptyBulkInserter(final IndexUpdateFunction<T> theUpdateFunction) {
			super(theUpdateFunction);
			mObjectWriter = mPageManager.getObjectWriter();
			// Each page the writer creates records its first value as its key, along with its ID.
			// Only bytes of newly written pages are counted here.
			mObjectWriter.listener(new PageListener<T>() {
				@Override
				public void pageCreated(final long thePageID, final T theFirst, final T theLast, final int theObjectCount, final int theByteCount) {
					mKeyValues.add(theFirst);
					mPositions.add(thePageID);
					mByteCount += theByteCount;
				}
			});

		}

		private PageObjectWriter getObjectWriter() {
			return mObjectWriter;
		}

		/**
		 * The flush comes first, so any partly written page is recorded ahead of the reused page
		 * and the keys stay sorted.
		 */
		private void addNewPage(final long thePageID, final T theFirst) throws IndexException {
			try {
				mObjectWriter.flush();
				mKeyValues.add(theFirst);
				mPositions.add(thePageID);
			}
			catch (IOException e) {
				throw new IndexException(e);
			}
		}


		/**
		 * The insert-only builder ignores the update function and writes every element.
		 */
		@Override
		public Result value(final T theElement, final IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
			return value(theElement);
		}

		@Override
		public Result value(final T theElement) throws IndexException {
			mSize.incrementAndGet();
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
		public void values(final BufferList<T> theBuffer) throws IndexException {
			// The size grows by the whole buffer before any write. The listener, if set, is told
			// of each value just before that value is written.
			mSize.getAndAdd(theBuffer.size());
			try {
				if (mListener == null) {
					mObjectWriter.write(theBuffer);
				}
				else {
					for (final T aValue : theBuffer) {
						mListener.added(aValue);
						mObjectWriter.write(aValue);
					}
				}
			}
			catch(Exception e) {
				throw new IndexException(e);
			}
		}

		@Override
		public void finish() throws IndexException {
			finish(mSize.get(), 0);
		}

		private void finish(long theObjectCount, long theByteCount) throws IndexException {
			try {
				mObjectWriter.flush();
				// The raw buffers are passed together with elementsCount, so any spare capacity
				// beyond the count is ignored.
				final KeysInfo<T> aKeysInfo = new ArrayKeysInfo<>((T[]) mKeyValues.buffer, mPositions.buffer, mKeyValues.elementsCount, theObjectCount, mByteCount + theByteCount);
				mKeys = mKeysFactory.create(mKeys.getIO(), aKeysInfo, comparator());
                // The new keys exist only in memory until persist() runs.
                mState = State.DIRTY;
				if (mListener != null) {
					mListener.finish();
				}
			}
			catch(IOException e) {
				throw new IndexException(e);
			}
		}
	}

	/**
	 * An updater/value receiver for non-empty B+Trees.
	 */
	private class NonEmptyBulkUpdater extends IndexUpdaterBase<T> {

		private final EmptyBulkInserter mBuilder;
		private final KeysIterator<T>   mKeysIterator;

		private Iterator<T> mPageIterator;
		private T           mCurr               = null;
		private boolean     mCurrUpdated        = false;
		private long        mLastPage           = -1;
		private long        mInsertions         = 0;
		private long        mDeletions          = 0;
		/**
		 * This starts at the whole tree's byte count. Each page opened for rewriting subtracts its
		 * bytes, since that content is counted again by the builder, and finish adds the rest.
		 */
		private long        mByteCount          = mKeys.getByteCount();
		private boolean     mEagerSplit;

		// some statistics for debugging (used only in debug mode)
        private long startTime;
        private long elementUpdated = 0;
		private long mInitPageCount = mKeys.getPageCount();
		private int mSkippedPages = 0;
		private int mUpdatedPages = 0;
		private int mSplitPages = 0;


		public NonEmptyBulkUpdater(final Options theOptions) {
			super(IndexUpdateOptions.function(theOptions));
			this.startTime = System.currentTimeMillis();

			// Insert-only and delete-only updates split eagerly from the start. Mixed updates only
			// switch to it adaptively in value().
			mEagerSplit = theOptions.get(IndexUpdateOptions.UPDATE_TYPE) != IndexUpdateOptions.UpdateType.MIXED;

			mBuilder = new EmptyBulkInserter(IndexUpdateFunctions.insert());
			mKeysIterator = mKeys.iterator();
			mPageIterator = null;
		}

		/**
		 * Move the underlying update iterator to the page
		 *
		 * @param theElement the element to move to
		 *
		 * @return {@code true} if the iterator was moved to an existing page which contains theElement
		 *
		 * @throws IndexException if an error occurs moving the iterator
		 */
		private boolean moveToPageContaining(final T theElement) throws IndexException {

			// Elements must arrive in ascending order. mCurr is the existing value not yet
			// written. While it is greater than or equal to the element it is kept, because later
			// elements may still match it.
			if (mCurr != null) {
				// we already have an unbrocken chain of values to insert
				final int aCmp = mComparator.compare(mCurr, theElement);
				if (aCmp >= 0) {
					// already found the value above us.  This could be a page that includes this value
					// search the current page for it but don't advance it since we could find
					// another match for a lower value later
					return aCmp == 0;
				}
				else {
					// the current value is less than what we are looking for
					// advance it and the subsequent pages until we find a page which contains a value
					// for this op
					mBuilder.value(mCurr);
					if (mCurrUpdated) {
						mListener.added(mCurr);
						mCurrUpdated = false;
					}
					mCurr = null;
				}
			}

			// Once the next page's first key is at or below the element, the rest of the current
			// page is copied out and its page released.
			if (mLastPage != -1) {
				if (mKeysIterator.hasNext() && mComparator.compare(mKeysIterator.peek().key, theElement) <= 0) {
					// The next page goes lower, so just free this one and get the next
					while (mPageIterator.hasNext()) {
						mBuilder.value(mPageIterator.next());
					}

					// free the last page, we don't need/want it anymore.
					freePage(mLastPage);
					mLastPage = -1;
				}
			}

			if (mLastPage == -1 && mKeysIterator.hasNext()) {
				// we don't have a current page, so figure out which page to use if any
				while (mKeysIterator.hasNext()) {
					final KeysCursor<T> aCursor = mKeysIterator.next();
					// Pages lying wholly below the element are reused as they are, not read. Only
					// their first key and ID are recorded.
					if (mKeysIterator.hasNext()
					    && mComparator.compare(mKeysIterator.peek().key, theElement) <= 0) {
						mSkippedPages++;
						// don't need to keep track of track of this page
						mBuilder.addNewPage(aCursor.page, aCursor.key);
					}
					else {
						mUpdatedPages++;
						// this page needs to be updated
						mLastPage = aCursor.page;
						final TreePage<T> aPage = getPage(mLastPage, true);

						// The page's contents will be rewritten through the builder, so its old
						// size is no longer counted.
						mByteCount -= aPage.getByteCount();

						// Eager split: if the writer's pending bytes plus this page's bytes exceed
						// 90% of a page, the output is capped at 60%. For example, with a
						// 4096-byte page, 1000 pending and 3000 in the page, the ratio is about
						// 0.98 and the limit is 2457. Because 1000 is below 2457 nothing is
						// flushed, and since the ratio is still above 0.9 the writer is limited to
						// 2457 bytes.
						if (mEagerSplit) {
							// if we've skipped too many page splits, then just do them eagerly
							final PageObjectWriter<T> aWriter = mBuilder.getObjectWriter();
							final int aPageSize = aPage.getMaxSize();
							int aTotalSize = aWriter.bytesWritten() + aPage.getByteCount();

							double aFillRatio = (double) aTotalSize / aPageSize;
							if (aFillRatio > 0.9) {
								// the new page is going to be too full, so limit the current one and split it
								final int aPageLimit = (int)(aPageSize * 0.6);
								// Pending bytes already past the limit are flushed as a page of
								// their own, and the ratio is recomputed from the old page alone.
								if (aWriter.bytesWritten() >= aPageLimit) {
									aTotalSize -= aWriter.bytesWritten();
									aFillRatio = aTotalSize / (double)aPageSize;
									try {
										aWriter.flush();
									}
									catch (final IOException e) {
										throw new IndexException(e);
									}
								}

								if (aFillRatio > 0.9) {
									aWriter.limit(aPageLimit);
								}
								mSplitPages++;
							}
						}

						// our iterator to get elements for the page
						mPageIterator = aPage.iterator();
						break;
					}
				}
			}

			if (mPageIterator.hasNext()) {
				mCurr = mPageIterator.next();
			}

			// Existing values below the element are copied to the builder in order. The value
			// returned is true only when an existing value equals the element.
			int aCmp = mCurr == null ? 1 : mComparator.compare(mCurr, theElement);
			while(aCmp < 0) {
				mBuilder.value(mCurr);
				if (mPageIterator.hasNext()) {
					mCurr = mPageIterator.next();
					aCmp = mComparator.compare(mCurr, theElement);
				}
				else {
					mCurr = null;
					aCmp = 1;
				}
			}

			return aCmp == 0;
		}

		@Override
		public Result value(final T theElement, final IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
			elementUpdated++;
			final boolean aFound = moveToPageContaining(theElement);
			// The update function receives the existing value, or null when there is none. A null
			// result on an existing value removes it.
			final T aCurr = theUpdateFunction.apply(aFound ? mCurr : null, theElement);

			if (aFound) {
				final boolean aRemoved = aCurr == null;
				if (aRemoved) {
					if (mListener != null) {
						mListener.removed(mCurr);
						mCurrUpdated = false;
					}
					mCurr = null;
					mDeletions++;
					return Result.REMOVED;
				}
				else if (mCurr != aCurr) {
					mCurr = aCurr;
					// Reporting the added value is deferred until mCurr is actually written,
					// either in moveToPageContaining or in finish.
					mCurrUpdated = mListener != null;
					return Result.UPDATED;
				}
			}
			else if (aCurr != null) {
				if (mListener != null) {
					mListener.added(aCurr);
				}
				mBuilder.value(aCurr);
				mInsertions++;

				// An adaptive switch: after more than 10 insertions, eager splitting starts if
				// deletions are fewer than half of them. For example, 11 insertions with 5
				// deletions gives 10 < 11.
				if (!mEagerSplit && mInsertions > 10) {
					// we've inserted a bunch of new values, so just eager split so we don't have to keep loading pages
					if (2* mDeletions < mInsertions) {
						mEagerSplit = true;
					}
				}

				return Result.ADDED;
			}

			return Result.IGNORED;
		}

		@Override
		public void finish() throws IndexException {
			// No element was received, so no page was opened. The keys and state stay unchanged.
			if (mPageIterator == null) {
				return;
			}
			if (mCurr != null) {
				mBuilder.value(mCurr);
				if (mCurrUpdated) {
					mListener.added(mCurr);
				}
			}

			// need to copy all the other values down to the builder and reuse all the existing pages
			while (mPageIterator.hasNext()) {
				mBuilder.value(mPageIterator.next());
			}
			while (mKeysIterator.hasNext()) {
				final KeysCursor<T> aCursor = mKeysIterator.next();

				mBuilder.addNewPage(aCursor.page, aCursor.key);
			}

			if (mListener != null) {
				mListener.finish();
			}
			// need to free the last page which may have gotten updated
			// this shouldn't be double-freed, since the page is never directly reused, just though builder
			if (mLastPage != -1) {
				freePage(mLastPage);
			}

			// For example, 1000 existing values with 30 insertions and 10 deletions gives 1020.
			final long aObjectCount = mKeys.getObjectCount() + mInsertions - mDeletions;

			mBuilder.finish(aObjectCount, mByteCount);

            if (elementUpdated > 0 && LOGGER.isDebugEnabled()) {
                final long aTime = System.currentTimeMillis() - this.startTime;
                LOGGER.debug(String.format("Tree updated: %,d final: %,d pages: %,d (%,d init) (%,d updated) (%,d skipped) (%,d split) page/entry: %,d time: %s speed: %1.1fK tps",
                                           elementUpdated,
                                           mKeys.getObjectCount(),
                                           mKeys.getPageCount(),
                                           mInitPageCount,
                                           mUpdatedPages,
                                           mSkippedPages,
                                           mSplitPages,
                                           mKeys.getPageCount() == 0 ? 0 : mKeys.getObjectCount() / mKeys.getPageCount(),
                                           DurationFormat.LONG.format(aTime),
                                           (float) elementUpdated / aTime));
            }
		}

		@Override
		public long size() {
			return mBuilder.size();
		}
	}
}

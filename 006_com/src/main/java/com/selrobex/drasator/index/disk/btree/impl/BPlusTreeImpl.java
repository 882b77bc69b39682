package com.selrobex.drasator.index.disk.btree.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.index.AbstractIndexedCollection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.KeysIterator;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageManager;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Implements a {@link BPlusTree} for values of type T</p>
 */
public final class BPlusTreeImpl<T> extends AbstractIndexedCollection<T> implements BPlusTree<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(BPlusTreeImpl.class);

    private final Supplier<Cache<CacheKey, TreePage<?>>> mCacheSupplier;

    /**
     * WRITABLE after construction or persist. DIRTY after an update that changed something.
     * READABLE once a copy has been taken. DISPOSED after dispose.
     */
    private enum State {
		DIRTY,
		WRITABLE,
		READABLE,
		DISPOSED
	}

	/**
	 * Shared across all trees so each instance gets a distinct mTreeId. Entries in a shared page
	 * cache are keyed by tree id and page id, so the same page id in two trees does not collide.
	 */
	private static AtomicLong CURR_TREE_ID = new AtomicLong(0);

	private final long mTreeId = CURR_TREE_ID.incrementAndGet();

	/**
	 * Keeps the state of this BPlusTreeImpl
	 */
	private State mState;

	/**
	 * Store for the pages
	 */
	private final TreePageManager<T> mPageManager;

	/**
	 * Key information for the pages
	 */
	private Keys<T> mKeys;

    private final Cache<CacheKey, TreePage<?>> mCachedPages;

	private final Lock mDisposeLock = new ReentrantLock();

	/**
	 * The tree this tree is a copy of
	 */
	private BPlusTreeImpl<T> mPrevTree;

	/**
	 * In BPlusTrees the result of an update is a copy of the original tree. The copy shares
	 * pages with the original, so only modified pages need to be written to disk. Unmodified
	 * pages can be shared between the two copies.
	 * <p/>
	 * The problem comes when a tree is diposed. We cannot release pages from a tree if the
	 * pages may be being used by a sub-sequent tree. To solve this problem when a page is freed
	 * in a tree that has a previous tree, the page is just moved to the list of free pages in the
	 * previous tree. When a tree is disposed its moved pages are also moved to its previous tree.
	 * When a tree without a previous tree is disposed it can release its pages to file.
	 *
	 * movedPages stores the free pages until the root tree is freed.
	 */
	private LongArrayList mMovedPages;

	/**
	 * Creates a new BPlusTree
	 */
	public BPlusTreeImpl(final PageManager thePageManager,
                         final KeysIO<T> theKeysIO,
                         final TreePage.Factory theTreePageFactory,
                         final Keys.Factory theKeysFactory,
                         final SortedDataCompressor<T> theCompressor,
                         final Comparator<T> theComparator,
                         final Supplier<Cache<CacheKey, TreePage<?>>> theCacheSupplier) throws IOException {

		this(null, theKeysFactory.create(theKeysIO, theComparator), new TreePageManagerImpl(thePageManager, theTreePageFactory, theCompressor, theComparator), theCacheSupplier);
	}

	/**
	 * Constructs a new BTree that correspond's to the contents of a previous BTree
	 */
	private BPlusTreeImpl(final BPlusTreeImpl<T> thePrevTree, final Keys<T> theKeys, final TreePageManager<T> thePageManager, final Supplier<Cache<CacheKey, TreePage<?>>> theCacheSupplier) {
		super(theKeys.comparator());

		Preconditions.checkNotNull(theKeys, "No keys provided");
		Preconditions.checkNotNull(thePageManager, "No pages provided");

		mPrevTree = thePrevTree;
		mKeys = theKeys;
		mPageManager = thePageManager;
        mCacheSupplier = theCacheSupplier;
		mCachedPages = theCacheSupplier.get();
		mMovedPages = null;
		mState = State.WRITABLE;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isReadOnly() {
		return mState == State.READABLE;
	}

	/** {@inheritDoc} */
	@Override
	public BPlusTreeImpl<T> copy() {
		// Only a WRITABLE tree can be copied. A DIRTY tree must be persisted first, and a tree
		// that was already copied cannot be copied again.
		Preconditions.checkState(mState == State.WRITABLE, "Invalid state: ", mState);

		mState = State.READABLE;

		// From now on this tree collects pages freed by its successors, which may still be read
		// through this tree.
		mMovedPages = new LongArrayList();
		return new BPlusTreeImpl<T>(this, mKeys.copy(), mPageManager, mCacheSupplier);
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {
		// Locks are taken newest to oldest: this tree first, then predecessors. Disposed
		// predecessors are unlocked and skipped. The lock of the first live predecessor is held
		// until the finally block.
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

			// A WRITABLE or DIRTY tree has never been copied, so it is the newest in its chain.
			if (mState == State.WRITABLE || mState == State.DIRTY) {
				if (mPrevTree == null) {
					// If all the trees leading from this one have been disposed then really
					// free all the disk pages.
					for (KeysCursor<T> aCursor : mKeys) {
						long aPageID = aCursor.page;
						mPageManager.freePage(aPageID);
					}
				}
				else {
					// Make the previous tree writable again.
					mPrevTree.mState = State.WRITABLE;
					mPrevTree.mMovedPages = null;
				}
			}
			else if (mState == State.READABLE) {
				if (mPrevTree == null) {
					// If all the trees leading from this one have been disposed then really
					// free all the disk pages.
					for (LongCursor cursor : mMovedPages) {
						mPageManager.freePage(cursor.value);
					}
				}
				else {
					// This is the previous tree so move the pages to its list of pages.
					mPrevTree.mMovedPages.addAll(mMovedPages);
				}
			}

			// After this, mKeys is null, so any further reads on a disposed tree fail.
			mMovedPages = null;
			mKeys = null;
			mState = State.DISPOSED;
		}
		finally {
			mDisposeLock.unlock();

			// mPrevTree is now the live predecessor locked in the loop above.
			if (mPrevTree != null) {
				mPrevTree.mDisposeLock.unlock();
			}
		}
	}

    /**
     * On a cache miss the page is loaded from the page manager. It is cached only when the caller
     * allows it and the page's compressor reports an uncompressed size other than -1.
     */
    public TreePage<T> getPage(final long theID, final boolean theOkToAddToCache) {
        TreePage<T> aPage = null;

        if (mCachedPages != null) {
            aPage =  (TreePage<T>)mCachedPages.getIfPresent(CacheKey.create(mTreeId, theID));
        }

        if (aPage == null) {
            aPage = mPageManager.getPage(theID);

            if (theOkToAddToCache && mCachedPages != null && aPage.compressor().uncompressedSize() != -1) {
                mCachedPages.put(CacheKey.create(mTreeId, theID), aPage);
            }
        }

        return aPage;
    }

	private TreePage<T> getPage(final T theValue, boolean theCachingOk) {
		// -1 means no page covers theValue, reported as a null page.
		long pageID = mKeys.getPage(theValue);
		if (pageID != -1) {
			TreePage<T> aPage = getPage(pageID, theCachingOk);
            return aPage;
		}

		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean contains(final T theValue) {
        return contains(theValue, true);
    }

	/** {@inheritDoc} */
	@Override
	public IndexUpdater<T> update(final IndexUpdateFunction<T> theFunction) {
		return new TreeUpdater(theFunction);
	}

	/**
	 * Rewrites each touched page into new pages through mWriter and then frees the old page.
	 * Elements must arrive in ascending comparator order, because keys and page values are only
	 * ever walked forward.
	 */
	private class TreeUpdater extends IndexUpdaterBase<T> implements IndexUpdater<T>, PageListener<T> {

		/**
		 * Iterator over the keys, used to find the page to update and to update
		 * the keys of the pages that are written.
		 */
		private final KeysIterator<T> mKeysIt;

		/**
		 * Writes out the values to disk
		 */
		private final PageObjectWriter<T> mWriter;

		/**
		 * This is the key cursor we are currently updating
		 */
		private KeysCursor<T> mCursor;

		/**
		 * This is the page as currently on disk that we may be changing. This is
		 * null when there is no page for the current key cursor, i.e. when the
		 * values being added are smaller than the smallest value in the tree.
		 */
		private TreePage<T> mPage;

		/**
		 * Provides access to the values in the page currently being updated.
		 * Values not changed in the update are flushed to disk before moving onto
		 * the next page.
		 */
		private PeekingSkippingIterator<T> mPageIterator;

		/**
		 * The number of values written to the current page.
		 */
		private long mCount;

		private boolean mStarted = false;

		/**
		 * If an update results in an element being written to disk and that
		 * element will become the first value on the page it will be written to
		 * the existing page missing first. An update replaces one page with
		 * another and some keys are changed, some are added and some are removed.
		 * To keep track of which keys to act on this boolean is set to true at the
		 * when an update is starting on a new page and will be set to false when
		 * that page is written and the key replaced, the page is split and the key
		 * added, or the page is removed with it's key.
		 */
		private boolean mFirstPage;

		long startTime = 0;

		long elementUpdated = 0;

		long pageUpdates = 0;

		long pageSplits = 0;

		public TreeUpdater(final IndexUpdateFunction<T> theFunction) {
			super(theFunction);

			mKeysIt = mKeys.iterator();
			mWriter = mPageManager.getObjectWriter();
			mWriter.listener(this);
		}

		@Override
		public IndexUpdater.Result update(final T theElement) throws IndexException {

			IndexUpdater.Result aResult = IndexUpdater.Result.IGNORED;

			elementUpdated++;

			if (!mStarted) {
				startTime = System.currentTimeMillis();
				findPage(theElement);
				mStarted = true;
			}
			else if (mKeysIt.hasNext() && BPlusTreeImpl.this.mComparator.compare(theElement, mKeysIt.peek().key) >= 0) {
				// The element belongs to a later page

				// So we are done with this page, flush it and find the next one
				flushPage();
				findPage(theElement);
			}

			try {
				// Stays 1 when the page is exhausted, so the element is treated as greater than
				// every remaining value.
				int aCmp = 1;
				while (mPageIterator.hasNext()) {
					// Search for the element to update
					aCmp = BPlusTreeImpl.this.mComparator.compare(mPageIterator.peek(), theElement);

					if (aCmp >= 0) {
						break;
					}

					// Existing smaller values are copied unchanged into the new page.
					mWriter.write(mPageIterator.next());
					aCmp = 1;
				}

        // A null result drops the element. A different object counts as UPDATED. The same
        // reference is rewritten but reported as IGNORED.
        if (aCmp == 0) {
                    // The element being updated exists in the list so run the update function
                    T aExistingElement = mPageIterator.next();
                    T aElement = mFunction.apply(aExistingElement, theElement);

                    if (aElement == null) {
                            // The update function has removed the element
                            aResult = IndexUpdater.Result.REMOVED;
                            mListener.removed(theElement);
                    }
                    else {
                            if (aElement != aExistingElement) {
                                    aResult = IndexUpdater.Result.UPDATED;
                                    mListener.updated(aExistingElement, aElement);
                            }

                            mWriter.write(aElement);
                    }
        }
				else if (mAddsMissing) {
					assert aCmp > 0;

					// The element did not existing in the list so add if the update function
					// permits it.
					mWriter.write(theElement);
					mListener.added(theElement);

					aResult = IndexUpdater.Result.ADDED;
				}
			}
			catch (final IOException e) {
				throw new IndexException(e);
			}

			return aResult;
		}

		/**
		 * Identifies the next page to be updated based on the supplied value.
		 *
		 * @param theValue the value to be updates
		 * @throws IndexException if the next page cannot be made current
		 */
		private void findPage(final T theValue) throws IndexException {

			boolean aPageFound = mKeysIt.skipToPageContaining(theValue);

			if (aPageFound) {
				mCursor = mKeysIt.next(); // Must be after skipToContaining as it returned the intersection page.
				mPage = getPage(mCursor.page, true);
				mPageIterator = mPage.iterator();

				if (mFunction.addsMissing()) {
					// We should only try and limit the size of a page if the function allows elements to be added

					final double aPageSize = mPage.getMaxSize();
					// Example: a maximum size of 8192 and a byte count of 7900 give a ratio of
					// 0.964. That exceeds 0.95, so new pages are limited to 4915 bytes.
					final double aFillRatio = mPage.getByteCount() / aPageSize;

					if (aFillRatio > 0.95) {
						// The page is almost full so it probably cannot be updated because
						// compression means that a few bytes added will require a page split.
						// Limiting the page size to 60% of the maximum size will prevent too
						// much re-writing.
						int aPageLimit = (int) (aPageSize * 0.6);
						mWriter.limit(aPageLimit);
					}
				}
			}
			else {
				// No page covers the element. Nothing is copied, and since mFirstPage is false,
				// every page written is inserted as a new key.
				mCursor = null;
				mPage = null;
				mPageIterator = SkippingIterators.emptyIterator();
			}
			// Only when an existing page is replaced does the first page written take over its
			// key.
			mFirstPage = aPageFound;
			mCount = 0;
		}

		private void flushPage() throws IndexException {
			try {
				boolean aPageFound = mPage != null;

				if (aPageFound) {
					// Untouched trailing values must be written before flush, or they would be
					// lost when the old page is freed.
					mWriter.write(mPageIterator);
					// The old count is removed and the count actually written is added back.
					// Example: a page of 100 values with one removed leaves mCount at 99, a net
					// change of -1.
					mKeys.updateTotalSize(-mPage.size());
					freePage(mPage.getID());
				}
				mWriter.flush();
				mKeys.updateTotalSize(mCount);

				if (mCount == 0 && aPageFound) {
					// Nothing was written for the page, so remove its old key.
					mKeysIt.remove();
				}
				mPage = null;
				mPageIterator = null;
			}
			catch (final IOException e) {
				throw new IndexException(e);
			}
		}

		/**
		 * Called by mWriter for every page it writes. The first page for a replaced page updates
		 * that page's key, and every later page is a split inserted after it.
		 */
		@Override
		public void pageCreated(final long thePageID, final T theFirst, final T theLast, final int theCount) {

			if (mFirstPage) {
				pageUpdates++;
				mKeysIt.update(theFirst, thePageID);
				mFirstPage = false;
			}
			else {
				pageSplits++;
				mKeysIt.insert(theFirst, thePageID);
			}

			mCount += theCount;
		}

		@Override
		public boolean finish() throws IndexException {
			// The last page is only written here, so an update is incomplete until finish is
			// called.
			flushPage();
			mStarted = false;
			boolean aChanged = super.finish();

			if (aChanged) {
				// A DIRTY tree cannot be copied until persist returns it to WRITABLE.
				mState = State.DIRTY;
			}

			if (LOGGER.isDebugEnabled() && elementUpdated > 0) {
				long aTime = System.currentTimeMillis() - startTime;

				LOGGER.debug(String.format("Tree updated: %,d final: %,d pages: %,d (%,d split) time: %s speed: %1.1fK tps",
					elementUpdated,
					BPlusTreeImpl.this.size(),
					pageUpdates,
					pageSplits,
					DurationFormat.LONG.format(aTime),
					(float) elementUpdated / aTime));
			}

			startTime = 0;
			elementUpdated = 0;
			pageUpdates = 0;
			pageSplits = 0;

			return aChanged;
		}
	}

	/** {@inheritDoc} */
	@Override
	public T get(final T theValue) throws IndexException {
        return get(theValue, true);
    }

	/** {@inheritDoc} */
	@Override
	public long size() {
		return mKeys.getTotalSize();
	}

	public Keys<T> getKeys() {
		return mKeys;
	}

	public TreePageManager<T> getPageManager() {
		return mPageManager;
	}

	/** {@inheritDoc} */
	@Override
	public SkippingIterator<T> iterator(final T theBegin, final T theEnd) {
        return iterator(theBegin, theEnd, true);
    }

	private long getStartPageID(final T theStart) {
		long aPage = -1L;

		if (theStart != null) {
			aPage = mKeys.getPage(theStart);
		}

		// A null start, or a start no page covers, begins at the first page.
		return aPage == -1L ? mKeys.getFirstPage() : aPage;
	}

	private long getEndPageID(final T theEnd) {
		// A null end runs to the last page. An end no page covers gives -1, and iterator returns
		// an empty result.
		return theEnd == null ? mKeys.getLastPage() : mKeys.getPage(theEnd);
	}

	/** {@inheritDoc} */
	@Override
	public SkippingIterator<T> iterator(T theBegin) {
        return iterator(theBegin, null, true);
    }

	/** {@inheritDoc} */
	@Override
	public SkippingIterator<T> iterator() {
        return iterator(null, null, true);
    }

	private void freePage(final long thePageID) {
		// Disposed predecessors are skipped. With a live predecessor, the page is parked in its
		// moved pages instead of being freed, because that tree may still read it.
		while (mPrevTree != null && mPrevTree.mState == State.DISPOSED) {
			mPrevTree = mPrevTree.mPrevTree;
		}
		if (mPrevTree == null) {
            mCachedPages.invalidate(CacheKey.create(mTreeId, thePageID));
            mPageManager.freePage(thePageID);
        }
		else {
			mPrevTree.mMovedPages.add(thePageID);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void persist() throws IndexException {
		try {
			mKeys.persist();

			// Returns a DIRTY tree to WRITABLE so it can be copied again.
			mState = State.WRITABLE;
		}
		catch (final IOException e) {
			throw new IndexException("Unable to persist B+Tree keys", e);
		}
	}

	@Override
	public void clear() throws IndexException {
		// Given the enum order, this admits only DIRTY and WRITABLE trees.
		Preconditions.checkState(mState.ordinal() <= State.WRITABLE.ordinal());

		for (KeysCursor<T> aCursor : mKeys) {
			freePage(aCursor.page);
		}

		mKeys.clear();
	}

	public String debugString() throws IndexException {
        StringBuilder sb = new StringBuilder();
		for (KeysCursor<T> aCursor : mKeys) {
			long pageID = aCursor.page;
            sb.append(aCursor.key).append("->").append(pageID);

            sb.append(" ");

            // Passes false so debugging never fills the page cache.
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
	public List<SkippingIterator<T>> iterators(final int theCount) {
		// Each iterator runs from its partition key up to the next partition's key, and the last
		// is open-ended. Empty iterators pad the list so it always holds theCount entries.
		List<T> aKeyPartitions = mKeys.partitionKeys(theCount);

		List<SkippingIterator<T>> aResult = Lists.newArrayListWithExpectedSize(theCount);

		int i = 0;
		for (; i < aKeyPartitions.size(); i++) {
			T aStartKey = aKeyPartitions.get(i);
			T aEndKey = i == aKeyPartitions.size() - 1 ? null : aKeyPartitions.get(i + 1);

			aResult.add(iterator(aStartKey, aEndKey));
		}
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
		long startPageID = getStartPageID(theBegin);
		long endPageID = getEndPageID(theEnd);

		if (endPageID == -1) {
			return SkippingIterators.emptyIterator();
		}

		if (startPageID == endPageID) {
			// The range is contained within a page so just use the page iterator
			if (theEnd != null) {
				return getPage(startPageID, theCachingEnabled).iterator(theBegin, theEnd);
			}

			if (theBegin != null) {
				return getPage(startPageID, theCachingEnabled).iterator(theBegin);
			}

			return getPage(startPageID, theCachingEnabled).iterator();
		}

		return new TreePageIterator<T>(this, theBegin, startPageID, theEnd, endPageID);
	}

	public boolean contains(final T theValue, final boolean theCachingEnabled) {
		try {
			TreePage<T> page = getPage(theValue, theCachingEnabled);
			if (page == null) {
				return false;
			}
			else {
				return page.contains(theValue);
			}
		}
		catch (Exception e) {
			// A failure to access the page is reported as the value being absent
			LOGGER.warn("Problem acessing page with value = " + theValue, e);
			return false;
		}
	}

	/**
	 * Returns null if there is no page in the tree corresponding to theValue
	 */
	public T get(final T theValue, final boolean theCachingEnabled) throws IndexException {

        TreePage<T> page = getPage(theValue, theCachingEnabled);

        if (page != null) {
            return page.get(theValue);
        }

		return null;
	}
}

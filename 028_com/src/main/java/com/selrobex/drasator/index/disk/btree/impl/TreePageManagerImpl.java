/*
 * Serves B+ tree pages on top of a PageManager. Raw pages are loaded or allocated there and
 * wrapped into TreePage objects by the page factory, optionally through a SharedLongCache keyed by
 * page ID. The cached lookup falls back to the uncached one on a miss, and freeing a page evicts
 * it from the cache before releasing it. The same compressor and comparator are handed to the
 * pages, to object writers and to disk-backed external sorters built on a temporary page manager.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.cache.LongCacheKey;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageCache;
import com.selrobex.drasator.index.disk.btree.TreePageManager;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;

class TreePageManagerImpl<T> implements TreePageManager<T> {

	private final SortedDataCompressor<T> mCompressor;
	private final Comparator<T> mComparator;
	private final PageManager mPageManager;

	private final TreePage.Factory mPageFactory;
	private final SharedLongCache<TreePage<T>> mCachedPages;

	/**
	 * theCache may be null, in which case every lookup goes straight to the page manager and
	 * nothing is cached.
	 */
	public TreePageManagerImpl(final PageManager thePageManager, final TreePage.Factory thePageFactory, SortedDataCompressor<T> theCompressor, final Comparator<T> theComparator, final SharedLongCache<TreePage<T>> theCache) {
		mCompressor = theCompressor;
		mComparator = theComparator;
		mPageManager = thePageManager;
		mPageFactory = thePageFactory;
		mCachedPages = theCache;
	}

	@Override
	public SortedDataCompressor<T> compressor() {
		return mCompressor;
	}

	@Override
	public Comparator<T> comparator() {
		return mComparator;
	}

	@Override
	public TreePage<T> getPage(long theID) {
		try {
			Page page = mPageManager.getPage(theID);
			// Always builds a fresh TreePage without consulting the cache; the false flag marks an
			// existing page, whereas newPage passes true.
			return mPageFactory.create(this, page, false);
		}
		catch (IOException e) {
			throw new RuntimeException("Problem loading page " + theID, e);
		}
	}

	@Override
	public TreePage<T> getPage(final long theID, boolean theOkToAddToCache) {
		TreePage<T> aPage = null;
		LongCacheKey aKey = null;
		// aKey stays null when there is no cache, and the later put is guarded by the same null
		// check, so it is never used then.
		if (mCachedPages != null) {
			TreePageCache.GAUGE.lookup();
			aKey = mCachedPages.key(theID);
			aPage = mCachedPages.get(aKey);
		}

		if (aPage == null) {
			aPage = getPage(theID);
			// be careful, we don't want to add the page to the cache if
			// an operation has been performed on it.
			if (theOkToAddToCache && mCachedPages != null && 
			        aPage.compressor().uncompressedSize() != -1) {
				// Besides the caller's permission and a cache, the page's compressor must report a
				// known uncompressed size; the default of -1 in AbstractDataCompressor keeps such
				// pages out. The weight is recorded under the key just stored.
				mCachedPages.put(aKey, aPage);
				TreePageCache.recordWeight(aKey, aPage);
			}
		}
		else {
			TreePageCache.GAUGE.hit();
		}
		return aPage;
	}

	@Override
	public void freePage(long theID) {
		if (mCachedPages != null) {
			// Eviction comes before the free so that a later getPage for the same ID cannot return
			// the old cached page.
			mCachedPages.remove(mCachedPages.key(theID));
		}
		mPageManager.freePage(theID);
	}

	@Override
	public TreePage<T> newPage() throws IndexException {
		try {
			Page page = mPageManager.newPage();
			// A null page from the page manager is reported the same way as an I/O failure, as an
			// IndexException.
			if (page == null) {
				throw new IndexException("Problem creating a new page");
			}
			return mPageFactory.create(this, page, true);
		}
		catch (IOException e) {
			throw new IndexException("Problem creating a new page", e);
		}
	}

	@Override
	public PageObjectWriter<T> getObjectWriter() {
		return new PageObjectWriterImpl<>(mPageManager, mCompressor, new DummyCancellationPoint());
	}

	@Override
	public ExternalSorter<T> sorter(final Options theOptions) {
		try {
			// Each sorter gets its own temporary page manager; a failure to create it surfaces as
			// an unchecked exception.
			return new DiskExternalSorter<>(mPageManager.createTempManager(), theOptions, mCompressor, mComparator);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}

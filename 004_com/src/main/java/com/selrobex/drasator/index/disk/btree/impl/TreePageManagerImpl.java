package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.cache.LongCacheKey;
import com.selrobex.common.cache.SharedLongCache;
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

/**
 * Creates, loads, caches and frees tree pages over a PageManager. The cache is optional and may be
 * null.
 */
class TreePageManagerImpl<T> implements TreePageManager<T> {

    /**
     * How to compress
     */
    private final SortedDataCompressor<T> mCompressor;
    /**
     * How to order
     */
    private final Comparator<T> mComparator;
    /**
     * How to get pages when not cached
     */
    private final PageManager mPageManager;
    /**
     * What we use to create the [actual] page instance
     */
    private final TreePage.Factory mPageFactory;
    /**
     * Cache of pages
     */
    private final SharedLongCache<TreePage<T>> mCachedPages;


    public TreePageManagerImpl(final PageManager thePageManager, final TreePage.Factory thePageFactory,
                               final SortedDataCompressor<T> theCompressor, final Comparator<T> theComparator,
                               final SharedLongCache<TreePage<T>> theCache) {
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

    /**
     * Always reads through the page manager, bypassing the cache, and reports I/O failure
     * unchecked. Passing false marks an existing page, while newPage passes true.
     */
    @Override
    public TreePage<T> getPage(final long theID) {
        try {
            Page page = mPageManager.getPage(theID);
            return mPageFactory.create(this, page, false);
        }
        catch (IOException e) {
            throw new RuntimeException("Problem loading page " + theID, e);
        }
    }

    /**
     * Checks the cache first when one exists; a miss loads the page from the page manager. A page
     * is cached only if the caller allows it and the compressor reports an uncompressed size other
     * than -1, which is the size its weight is recorded with. aKey is set whenever put runs,
     * because both require a cache.
     */
    @Override
    public TreePage<T> getPage(final long theID, final boolean theOkToAddToCache) {
        TreePage<T> aPage = null;
        LongCacheKey aKey = null;
        if (mCachedPages != null) {
            TreePageCache.GAUGE.lookup();

            aKey = mCachedPages.key(theID);
            aPage = mCachedPages.get(aKey);
        }
        if (aPage == null) {
            aPage = getPage(theID);

            if (theOkToAddToCache && mCachedPages != null && aPage.compressor().uncompressedSize() != -1) {
                mCachedPages.put(aKey, aPage);
                TreePageCache.recordWeight(aKey, aPage);
            }
        }
        else {
            TreePageCache.GAUGE.hit();
        }

        return aPage;
    }

    /**
     * Free the page from the PageManager as well as the cache (if used)
     * @param theID the page to free
     */
    @Override
    public void freePage(long theID) {
        // The cache entry goes first, so no cached copy outlives the freed id.
        if (mCachedPages != null) {
            mCachedPages.remove(mCachedPages.key(theID));
        }
        mPageManager.freePage(theID);
    }

    /**
     * Create a new TreePage
     *
     * @return the new page
     * @throws IndexException if there is a problem creating the page
     */
    @Override
    public TreePage<T> newPage() throws IndexException {
        try {
            Page page = mPageManager.newPage();
            TreePage<T> aResult = mPageFactory.create(this, page, true);
            return aResult;
        }
        catch (IOException e) {
            throw new IndexException("Problem creating a new page", e);
        }
    }

    /**
     * Get a writer that can write <em>sets</em> of items to pages
     *
     * @return a page writer
     */
    @Override
    public PageObjectWriter<T> getObjectWriter() {
        // Each call returns a new writer over the shared page manager.
        return new PageObjectWriterImpl<>(mPageManager, mCompressor);
    }

    /**
     * Get an external sorter for creating the underlying pages
     *
     * @param theOptions options for the sort
     * @return a sorter
     */
    @Override
    public ExternalSorter<T> sorter(final Options theOptions) {
        try {
            // Each sorter gets its own temporary manager, which it clears and closes on close().
            return new DiskExternalSorter<>(mPageManager.createTempManager(), theOptions, mCompressor, mComparator);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

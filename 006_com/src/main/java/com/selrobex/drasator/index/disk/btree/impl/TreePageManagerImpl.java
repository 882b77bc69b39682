/*
 * Turns raw pages from a PageManager into tree pages through a factory, passing this manager to
 * each page so it can reach the shared compressor and comparator. getPage wraps a page already
 * stored under an ID and passes false to the factory. newPage asks the page manager for a fresh
 * page and passes true. I/O failures become a RuntimeException when loading and an IndexException
 * when creating.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageManager;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;

/**
 * Responsible for managing the pages of a {@link BPlusTree}.
 * 
 */
class TreePageManagerImpl<T> implements TreePageManager<T> {

    /**
     * The object compressor
     */
    private final SortedDataCompressor<T> mCompressor;

    /**
     * The comparator to order elements on a page by
     */
    private final Comparator<T> mComparator;

    /**
     * Our page manager
     */
    private final PageManager mPageManager;

    /**
     * The factory to create pages
     */
    private final TreePage.Factory mPageFactory;

    /**
     * Create a new {@link TreePageManagerImpl}.
     * 
     * @param thePageManager
     * @param thePageFactory
     * @param theCompressor
     * @param theComparator
     * 
     */
    public TreePageManagerImpl(final PageManager thePageManager,
                               final TreePage.Factory thePageFactory,
                               final SortedDataCompressor<T> theCompressor,
                               final Comparator<T> theComparator) {
        mCompressor = theCompressor;
        mComparator = theComparator;
        mPageManager = thePageManager;
        mPageFactory = thePageFactory;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public SortedDataCompressor<T> compressor() {
        return mCompressor;
    }
    
    /**
     * @{inheritDoc}
     */
    @Override
    public Comparator<T> comparator() {
        return mComparator;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public TreePage<T> getPage(final long theID) {
        try {
            Page page = mPageManager.getPage(theID);
            // The factory receives this manager along with the raw page, so the page built here
            // gets the same compressor and comparator as every other page from this manager.
            return mPageFactory.create(this, page, false);
        }
        catch (IOException e) {
            // getPage declares no checked exception, so an IOException is rethrown unchecked, with
            // the failing page ID in the message.
            throw new RuntimeException("Problem loading page " + theID, e);
        }
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void freePage(long theID) {
        mPageManager.freePage(theID);
    }

    protected Page nextFreePage() throws IOException {
        Page aPage = mPageManager.newPage();

        // A null from the page manager is turned into an IOException, so that newPage reports it
        // to callers as an IndexException.
        if (aPage == null) {
            throw new IOException("Problem creating a new page");
        }

        return aPage;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public TreePage<T> newPage() throws IndexException {
        try {
            final Page page = nextFreePage();

            final TreePage<T> aResult = mPageFactory.create(this, page, true);

            return aResult;
        }
        catch (IOException e) {
            throw new IndexException("Problem creating a new page", e);
        }

    }

    /**
     * @{inheritDoc}
     */
    @Override
    public PageObjectWriter<T> getObjectWriter() {
        // Each call returns a new writer over the same page manager and compressor, so writers
        // from separate calls share the underlying pages.
        return new PageObjectWriterImpl<T>(mPageManager, mCompressor);
    }
}

/*
 * Streams decompressed elements from a sequence of page IDs as one peeking iterator, reading a
 * page only when the one before it is used up. The constructor loads the first page at once, so at
 * least one page ID is required. next() moves to the following page as soon as the current page
 * runs dry, which lets hasNext() and peek() answer from the current page's iterator alone. With
 * page freeing on, a page is handed back to the page manager once its last element has been
 * returned.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.Iterators2;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.disk.compression.DataCompressor;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;

/**
 * A {@link PeekingIterator} over a list of pages, one at a time.
 */
class PageManagerIterator<T> implements PeekingIterator<T> {
    private final LongIterator mPages;

    private final PageManager mPageManager;

    private final DataCompressor<T> mCompressor;

    private final boolean mFreePages;

    /**
     * ID of the page behind mCurrentIterator, set by getIterator and used when freeing that page.
     */
    private long mCurrentPage;

    private PeekingIterator<T> mCurrentIterator;

    public PageManagerIterator(PageManager thePageManager, DataCompressor<T> theCompressor, LongIterator thePages) {
        this(thePageManager, theCompressor, thePages, false);
    }

    public PageManagerIterator(PageManager thePageManager, DataCompressor<T> theCompressor, LongIterator thePages, boolean theFreePages) {
        // getIterator takes the first ID straight away, so an empty page list is not allowed.
        assert thePages.hasNext();

        mPages = thePages;
        mPageManager = thePageManager;
        mCompressor = theCompressor;
        mFreePages = theFreePages;

        mCurrentIterator = getIterator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        return mCurrentIterator.hasNext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T next() {
        T next = mCurrentIterator.next();

        // Switching pages here, not in hasNext, frees a spent page as soon as its last element
        // leaves and spares hasNext and peek any lookahead.
        if (!mCurrentIterator.hasNext()) {
            if (mFreePages) {
                mPageManager.freePage(mCurrentPage);
            }

            if (mPages.hasNext()) {
                mCurrentIterator = getIterator();
            }
            else {
                // Past the last page the iterator rests on an empty one, so hasNext and peek
                // report the end.
                mCurrentIterator = Iterators2.emptyPeekingIterator();
            }
        }

        return next;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T peek() {
        return mCurrentIterator.peek();
    }

    /**
     * Not supported.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    private PeekingIterator<T> getIterator() {
        try {
            mCurrentPage = mPages.next();

            return mCompressor.decompressLazy(mPageManager.getPage(mCurrentPage).read());
        }
        catch (IOException e) {
            // The IOException is wrapped because the Iterator methods that call this cannot
            // declare it.
            throw new RuntimeException(e);
        }
    }
}

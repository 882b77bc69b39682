/*
 * Keeps a B-tree page's sorted values either lazily, as a reader over the page's compressed bytes,
 * or eagerly, as a decoded SortedArray. Pages loaded from storage start lazy, while new pages
 * start eager with an empty array. Iteration, getFirst and isEmpty stream values through
 * LazySkippingIterator, which decompresses on the fly from its own clone of the reader. Methods
 * that need size, random lookup or change first decode the whole page and switch it to eager mode
 * for good. The mode depends only on whether mPageContents is null, and mData is set only in eager
 * mode.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.CloneableByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageManager;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

public class LazyArrayTreePage<T> extends AbstractTreePage<T> {
    /**
     * Decoded values; stays null while the page is lazy.
     */
    private SortedArray<T> mData = null;
    private CloneableByteReader mPageContents; // Non-null if this page is in lazy mode

    public LazyArrayTreePage(TreePageManager<T> thePageManager, Page thePage, boolean theNew) throws IOException {
        super(thePageManager, thePage);
        if (theNew) {
            // A new page has no bytes to decode, so it starts eager with a 10-slot array holding 0
            // values.
            mData = SortedArray.build(ArrayUtil.<T>newArray(10), 0, comparator());
            abandonLaziness();
        }
        else {
            // The reader is kept rather than decoded until a method needs the full array.
            mPageContents = (CloneableByteReader) thePage.read();            
        }
    }
    
    /**
     * A lazy copy shares the source's reader, and every iterator over either page reads from its
     * own clone; an eager copy gets its own array through mData.copy().
     */
    private LazyArrayTreePage(LazyArrayTreePage<T> theOther) throws IOException {
        super(theOther);
        if (theOther.isLazy()) {
            mPageContents = theOther.mPageContents;
        }
        else {
            mData = theOther.mData.copy();            
        }
    }

    private SortedArray<T> getData() {
        return mData;
    }
    
    private void abandonLaziness() {
        mPageContents = null;
    }
    
    /**
     * Rewinds the reader to the start, decodes every value into mData and only then drops the
     * reader, so a failed decode leaves the page lazy; the IOException is rethrown unchecked
     * because the calling methods do not declare it.
     */
    private void decompressEagerly() {
        try {
            mPageContents.setPosition(0);
            mData = SortedArray.build(compressor().decompress(mPageContents), comparator());
            abandonLaziness();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }    
    }
    
    private boolean isLazy() {
        return mPageContents != null;
    }

    @Override
    public T getFirst() {
        T aFirst = null;
        if (isLazy()) {
            // Reads only the first value from a fresh iterator instead of decoding the page; null
            // when the page holds nothing.
            SkippingIterator<T> aIter = iterator();
            return aIter.hasNext() ? aIter.next() : null;
        }
        aFirst = mData.first();
        return aFirst;
    }

    @Override
    public T getLast() {
        // The last value can only be reached by reading all values, so the page is decoded.
        if (isLazy()) decompressEagerly();
        return mData.last();
    }
    
    @Override
    public boolean isEmpty() {
        // A lazy page is empty exactly when a fresh streaming iterator has no first value.
        if (isLazy()) {
            return !iterator().hasNext();
        }
        return mData.size() == 0;
    }

    @Override
    public boolean contains(T theValue) {
        if (isLazy()) decompressEagerly();
        return mData.contains(theValue);
    }

    @Override
    public T get(T theValue) throws IndexException {
        if (isLazy()) decompressEagerly();
        return mData.get(theValue);
    }

    @Override
    public SkippingIterator<T> iterator(T theBegin, T theEnd) {
        // Lazy iterators are given the page's reader, but each clones it, so iteration does not
        // move the reader that decompressEagerly later rewinds.
        return isLazy() ? new LazySkippingIterator(mPageContents, theBegin, theEnd) : mData.iterator(theBegin, theEnd);
    }

    @Override
    public SkippingIterator<T> iterator(T theBegin) {
        return isLazy() ? new LazySkippingIterator(mPageContents, theBegin, null) :  mData.iterator(theBegin);
    }

    @Override
    public PeekingSkippingIterator<T> iterator() {
        return isLazy() ? new LazySkippingIterator(mPageContents, null, null) : mData.iterator();
    }

    @Override
    public List<SkippingIterator<T>> iterators(int theCount) {
        if (isLazy()) decompressEagerly();        
        return mData.iterators(theCount);
    }

    @Override
    public long size() {
        if (isLazy()) decompressEagerly();
        return mData.size();
    }

    @Override
    public void clear() throws IndexException {
        if (isLazy()) decompressEagerly();
        mData.clear();
    }

    @Override
    public LazyArrayTreePage<T> copy() {
        try {
            return new LazyArrayTreePage<T>(this);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public IndexUpdater<T> update(IndexUpdateFunction<T> theFunction) {
        // Decompress laziness
        if (isLazy()) decompressEagerly();
        return mData.update(theFunction);
    }

    @Override
    public String toString() {
        return "LazyArrayTreePage(" + getID() + ")" + (isLazy() ? ", lazy mode" : ", eager mode");
    }
    
    /**
     * Streams values from a cloned reader, buffering at most one looked-ahead value in mCurrent
     * that is already known to be below mEnd; a null mEnd means no upper bound and a null begin
     * means start at the first value.
     */
    class LazySkippingIterator extends AbstractSkippingIterator<T> implements PeekingSkippingIterator<T> {
        private final ByteReader mPageReader;
        private final PeekingIterator<T> mLazyDecompressor;
        private final T mEnd;
        private T mCurrent = null;
        
        private LazySkippingIterator(CloneableByteReader theByteReader, T theBegin, T theEnd) {
            super(LazyArrayTreePage.this.comparator());
            try {
                mPageReader = theByteReader.clone();
                mLazyDecompressor = compressor().decompressLazy(mPageReader);
                mEnd = theEnd;
                if (theBegin != null) {
                    skipToBefore(theBegin);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }            
        }

        @Override
        public boolean hasNext() {
            // A buffered value was already checked against mEnd.
            if (mCurrent != null) return true;
            if (mLazyDecompressor.hasNext()) {
                mCurrent = mLazyDecompressor.next();
                if (mEnd == null || LazyArrayTreePage.this.getComparator().compare(mEnd, mCurrent) > 0) { // Our End marker is exclusive!
                    return true;
                }
                // A value at or past mEnd is not buffered, so hasNext reports false.
                mCurrent = null;
            }
            return false;
        }

        @Override
        public T next() {
            if (mCurrent == null && !hasNext()) {
                throw new NoSuchElementException();
            }
            // Hands out the buffered value and clears the buffer so the next call pulls a new one.
            return returnCurrent();
        }

        @Override
        public T peek() {
            if (mCurrent == null && !hasNext()) {
                throw new NoSuchElementException();
            }
            return mCurrent;
        }

        @Override
        public T skipTo(T theElement) {
            // skipToBefore buffers the first value at or above theElement, and next hands it out;
            // over 10, 20, 30 with mEnd 30, skipTo(15) returns 20, while skipTo(25) reaches 30,
            // stops at the end and returns null.
            T aElem = skipToBefore(theElement);
            return aElem == null ? null : next();
        }
        
        /**
         * Buffers, without consuming, the first value not below theElement and below mEnd,
         * returning it, or null when the target is at or past mEnd or the stream runs out. A
         * buffered value already at or above the target is kept, so a skip never moves backwards.
         */
        private T skipToBefore(T theElement) {
            if (mEnd != null && LazyArrayTreePage.this.getComparator().compare(theElement, mEnd) >= 0) {
                return null;
            }
            if (mCurrent != null && LazyArrayTreePage.this.getComparator().compare(mCurrent, theElement) >= 0) {
                return mCurrent;
            }
            while (mLazyDecompressor.hasNext()) {
                mCurrent = mLazyDecompressor.next();
                if (mEnd != null && LazyArrayTreePage.this.getComparator().compare(mCurrent, mEnd) >= 0) {
                    break;
                }
                if (LazyArrayTreePage.this.getComparator().compare(theElement, mCurrent) <= 0) {
                    return mCurrent;
                }
            }
            // Clearing the buffer here keeps a value at or past mEnd from being returned.
            mCurrent = null;
            return null;
        }
        
        private T returnCurrent() {
            T aTmp = mCurrent;
            mCurrent = null;
            return aTmp;
        }
    }

    /**
     * Creates one page object per stored page; theNew picks an empty eager start over lazy reading
     * of the existing bytes.
     */
    public static class Factory implements TreePage.Factory {
        @Override
        public <T> TreePage<T> create(TreePageManager<T> thePageManager, Page thePage, boolean theNew) throws IOException {
            return new LazyArrayTreePage<T>(thePageManager, thePage, theNew);
        }
    }

}

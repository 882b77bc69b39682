/*
 * Builds an unsorted B+ tree whose buckets are spilled to pages of the same page manager that
 * holds the tree. writeBucket streams a bucket through one shared page writer, and a listener
 * records the ID of each page created during that write. The recorded IDs become the bucket's
 * range, and the listener starts a new list for the next bucket. readBucket walks a range in page
 * order and frees each page once it has been read, so reading a range gives its pages back to the
 * manager.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.AddListener;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;

/**
 * <p>
 * A builder for an {@link UnsortedBPlusTree} that uses the same {@link PageManager} to maintain both the tree and
 * the data pages added to the tree.
 * </p>
 */
public class SingleManagerUnsortedBPlusTreeBuilder<T> extends UnsortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T> {

    private final PageObjectWriter<T> mObjectWriter;

    /**
     * Gathers the page IDs created since the last writeBucket and is the only link between the
     * writer and the range that is returned.
     */
    private final PageRangeListener<T> mPageListener = new PageRangeListener<T>();

    public SingleManagerUnsortedBPlusTreeBuilder(Metadata theOpts, PageManager thePageManager, KeysIO<T> theKeysIO, SortedDataCompressor<T> theCompression, Comparator<T> theComparator, ProgressMonitor theProgressMonitor, AddListener<T> theListener) throws IOException {
        super(theOpts, thePageManager, theKeysIO, theCompression, theComparator, theProgressMonitor, theListener);
        mObjectWriter = new PageObjectWriterImpl<T>(thePageManager, theCompression);
        // Registered in the constructor, before any write, so every page the writer creates is
        // reported.
        mObjectWriter.listener(mPageListener);
    }

    @Override
    protected LongIterator writeBucket(Iterator<T> bucketIter) throws IOException {
        mObjectWriter.write(bucketIter);
        // The flush writes out the last partly filled page so its ID is reported before the range
        // is taken, rather than being counted in the next bucket's range.
        mObjectWriter.flush();

        return mPageListener.resetRange();
    }

    @Override
    protected PeekingIterator<T> readBucket(LongIterator theRange) {
        // freePages is true here because reading a bucket also frees up its pages
        return new PageManagerIterator<T>(mPageManager, mCompression, theRange, true);
    }

    private static class PageRangeListener<T> implements PageListener<T> {

        /**
         * Replaced, not cleared, by resetRange.
         */
        private LongArrayList mList = new LongArrayList();

        /**
         * {@inheritDoc}
         */
        @Override
        public void pageCreated(long thePageID, T theFirst, T theLast, int theRecords) {
            mList.add(thePageID);
        }

        /**
         * Swapping in a new list leaves the returned iterator untouched by later writes. For
         * example, a bucket written to pages 5, 6 and 7 yields 5, 6, 7, and the next bucket starts
         * with an empty list.
         */
        private LongIterator resetRange() {
            LongArrayList aList = mList;

            mList = new LongArrayList();

            return LongIterators.forArray(aList.toArray());
        }
    }
}

/*
 * Sorts an unbounded stream of values by buffering them in a bounded in-memory bucket and spilling
 * each full bucket, sorted, into contiguous temp pages. Spills may run on a background executor,
 * so every public entry point first waits on the pending flush future before touching the bucket
 * or bucket list. A page listener attached to the object writer records which page ids each spill
 * produced, and that id range is kept per bucket. At sort time the remaining in-memory bucket and
 * every spilled page range are merged through comparator-ordered unions, either as a plain
 * iterator or a skipping one.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.ExtendedBufferList;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SortedIterators;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.Futures;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskExternalSorter<T> implements ExternalSorter<T> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(DiskExternalSorter.class);

    /**
     * Compression to use
     */
    protected final SortedDataCompressor<T> mCompression;

    /**
     * Comparator for ordering values
     */
    private final Comparator<T> mComparator;

    /**
     * Ranges of the buckets that we have created
     */
    private final List<Range<Long>> mBuckets;

    /**
     * Buffer for keeping the initial values
     */
    private ExtendedBufferList<T> mBucket;

    private final ExecutorService mExecutor;

    /**
     * Starts as an already-completed future so the first waitForFlush returns at once; replaced by
     * each background flush submission.
     */
    private Future<Void> mFlush;

    /**
     * Number of values written out in buckets
     */
    private long mAddedCount;

    private PageManager mTempFile;

    private final AtomicBoolean mFinished = new AtomicBoolean(false); // todo: do we need this?

    private PageObjectWriter<T> mObjectWriter;

    private PageRangeListener<T> mPageListener;

    /**
     * Create a new disk-based external sorter
     * @param theManager    manager of temp storage
     * @param theOptions    options for the sort (should at least include the size of the input buckets)
     * @param theCompression    how to compress the underlying data
     * @param theComparator comparator for decompressed objects
     * @throws IOException if there is a problem creating the page
     */
    public DiskExternalSorter(final PageManager theManager, final Options theOptions, final SortedDataCompressor<T> theCompression, final Comparator<T> theComparator) throws IOException {
        Preconditions.checkNotNull(theComparator);

        mTempFile = theManager;
        mCompression = theCompression;
        mComparator = theComparator;

        // The estimated size caps the in-memory bucket, so it sets how many values go into each
        // spill.
        int theEstimatedSize = theOptions.get(IndexUpdateOptions.ESTIMATED_SIZE);
        mBucket = BufferLists.sortedLimited(theEstimatedSize);
        mBuckets = Lists.newArrayList();

        mPageListener = new PageRangeListener<>();
        mObjectWriter = new PageObjectWriterImpl<>(mTempFile, mCompression);
        mObjectWriter.listener(mPageListener);

        mExecutor = DrasatorExecutor.get();
        // With a null executor, flush runs synchronously.
        mFlush = Futures.immediateFuture(null);
    }

    /**
     * Add a value
     *
     * @param theElement the value to add
     */
    @Override
    public Void value(final T theElement) throws IndexException {
        // A background flush may still be sorting and writing mBucket itself, so adding before it
        // ends would touch the same buffer.
        waitForFlush();

        // A true result from add means the bucket should be spilled; this path spills
        // synchronously rather than via flush.
        if (mBucket.add(theElement)) {
            flushNow(mBucket);
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void values(final BufferList<T> theBuffer) throws IndexException {
        if (mFinished.get()) {
            throw new IllegalStateException("already closed");
        }

        waitForFlush();

        // When the incoming buffer does not fit beside the current contents, the current bucket is
        // spilled first so the incoming values start an empty bucket.
        if (mBucket.size()+theBuffer.size() > mBucket.capacity()) {
            if (!mBucket.isEmpty()) {
                flushNow(mBucket);
            }

            // An incoming buffer larger than the whole bucket cannot be held at all, so it is
            // copied into a fixed buffer of its own size and spilled as a single bucket, leaving
            // mBucket empty.
            if (theBuffer.size() > mBucket.capacity()) {
                LOGGER.warn("Capacity overflow: {} > {}", theBuffer.size(), mBucket.capacity());

                final BufferList<T> aTempBucket = BufferLists.fixed(theBuffer.size());
                aTempBucket.addAll(theBuffer);

                flushNow(aTempBucket);

                return;
            }
        }

        if (mBucket.addAll(theBuffer)) {
            flush(mBucket);
        }
    }

    /**
     * Hands the bucket to the executor when one exists; the caller's next waitForFlush blocks
     * until that write has finished.
     */
    private void flush(final BufferList<T> theBucket) throws IndexException {
        if (mExecutor == null) {
            flushNow(theBucket);
        }
        else {
            mFlush = mExecutor.submit(() -> {
                flushNow(theBucket);

                return null;
            });
        }
    }

    private void waitForFlush() throws IndexException {
        try {
            // Rethrows any failure of the background write, including an IOException wrapped by
            // flushNow, as an IndexException.
            mFlush.get();
        }
        catch (Exception e) {
            throw new IndexException(e);
        }
    }
    /**
     * Sorts the bucket in place, writes it as one contiguous page run, records its page range and
     * adds its size to the written count; only mBucket is cleared afterwards, a temporary overflow
     * bucket is left as is.
     */
    private void flushNow(final BufferList<T> theBucket) throws IndexException {
        try {
            int aBucketCount = theBucket.size();
            theBucket.sort(mComparator);
            final PeekingIterator<T> theBucketIterator = theBucket.iterator();

            // An empty bucket would create no pages, so the listener would have no page range to
            // report.
            assert theBucketIterator.hasNext();

            Range<Long> aRange = writeBucket(theBucketIterator);
            mBuckets.add(aRange);

            mAddedCount += aBucketCount;

            if (mBucket == theBucket) {
                mBucket.clear();
            }
        }
        catch (IOException e) {
            throw new IndexException(e);
        }
    }


    /**
     * Write the sorted items to the backing data structure, returning a range which represents how the data
     * was actually written (all data combined points to a contiguous set of the underlying data)
     */
    protected Range<Long> writeBucket(final Iterator<T> theBucketIter) throws IOException {
        mObjectWriter.write(theBucketIter);
        mObjectWriter.flush();
        // For example, if this write created pages 7, 8 and 9, the listener returns [7, 9] and is
        // reset to -1 for the next bucket.
        return mPageListener.resetRange();
    }

    protected Iterator<T> readBucket(final Range<Long> theRange) {
        // Visits every page id from lower to upper endpoint inclusive, e.g. 7, 8, 9 for [7, 9].
        return PageIterators.rangeIterator(mTempFile, mCompression, LongIterators.forRange(theRange.lowerEndpoint(), theRange.upperEndpoint()));
    }


    @Override
    public void finish() throws IndexException {
    }

    private void finishInternal() throws IndexException {
        // Only the first call does the work, so sort, skippableSort or a repeat call never spill
        // twice.
        if (!mFinished.compareAndSet(false, true)) {
            return;
        }

        // a background flush may still be writing buckets
        waitForFlush();

        // Beyond 100 spilled buckets the in-memory remainder is spilled too and dropped; otherwise
        // it stays in memory and joins the merge directly.
        if (mBuckets.size() > 100 && mBucket != null && !mBucket.isEmpty()) {
            flushNow(mBucket);

            mBucket = null;
        }

        LOGGER.debug("{} buckets created", mBuckets.size());
    }

    @Override
    public Iterator<T> sort() throws IndexException {
        finishInternal();

        // Capacity is one slot per spilled bucket plus one for the in-memory bucket.
        SortedIterators.UnionBuilder<T> aIteratorsBuilder = SortedIterators.unionBuilder(mComparator, mBuckets.size()+1);

        if (mBucket != null && !mBucket.isEmpty()) {
            mBucket = mBucket.sort(mComparator);

            // uniqueIterator is taken only after sorting, since the bucket must be ordered for it.
            PeekingIterator<T> aBucketIt = mBucket.uniqueIterator();

            // With nothing spilled, the in-memory bucket alone is already the full sorted result
            // and no merge is built.
            if (mBuckets.isEmpty()) {
                return aBucketIt;
            }

            aIteratorsBuilder.add(aBucketIt);
        }

        for (Range<Long> aBucket : mBuckets) {
            aIteratorsBuilder.add(Iterators.peekingIterator(readBucket(aBucket)));
        }

        return aIteratorsBuilder.build();
    }

    @Override
    public PeekingSkippingIterator<T> skippableSort() throws IndexException {
        finishInternal();

        SkippingIterator<T> aIt = SkippingIterators.emptyIterator();

        if (mBucket != null && !mBucket.isEmpty()) {
            mBucket = mBucket.sort(mComparator);

            // Duplicates are removed before the values are handed to SortedArray as a raw array of
            // the first size elements.
            mBucket.filterDuplicates();

            aIt = SortedArray.build(mBucket.array(), mBucket.size(), mComparator).iterator();
        }

        for (Range<Long> aBucket : mBuckets) {
            SkippingIterator<T> aBucketIt = PageIterators.skippingRangeIterator(mTempFile, mCompression, mComparator, LongIterators.forRange(aBucket.lowerEndpoint(), aBucket.upperEndpoint()));

            // Each spilled bucket is folded in by a pairwise union with everything merged so far,
            // so n buckets give a chain of n nested unions.
            aIt = SkippingIterators.union(aBucketIt, aIt);
        }

        return SkippingIterators.peekingIterator(aIt);
    }

    @Override
    public long size() {
        // Waiting makes sure a running flush has added its count to mAddedCount and cleared
        // mBucket before the two are summed.
        Futures.getUnchecked(mFlush);
        // After finishInternal has spilled and dropped the bucket it is null, and it then
        // contributes nothing.
        return mAddedCount + (mBucket == null ? 0 : mBucket.size());
    }

    @Override
    public void close() throws IndexException {
        // A flush failure is held back so the temp storage is still cleared and closed; it is
        // thrown only if those steps succeed.
        IndexException aFlushEx = null;
        try {
            waitForFlush();
        }
        catch (IndexException e) {
            aFlushEx = e;
        }
        mBucket = null;
        if (mTempFile != null) {
            IOException ex = null;

            try {
                mTempFile.clear();
            }
            catch (IOException e) {
                ex = e;
            }
            finally {
                try {
                    mTempFile.close();
                }
                catch (IOException e) {
                    // If both clear and close fail, the close failure replaces the clear failure
                    // and only it is reported.
                    ex = e;
                }
            }

            if (ex != null) {
                throw new IndexException(ex);
            }
        }
        if (aFlushEx != null) {
            throw aFlushEx;
        }
    }


    /**
     * Tracks the first and last page ids created since the last reset, giving the page span of one
     * written bucket.
     */
    private static class PageRangeListener<T> implements PageListener<T> {

        /**
         * -1 marks that no page has been created since the last reset.
         */
        private long mFirstPage = -1;

        private long mLastPage = -1;

        public void pageCreated(long thePageID, T theFirst, T theLast, int theObjectCount, int theByteCount) {
            if (mFirstPage == -1) {
                mFirstPage = thePageID;
            }

            // todo: we depend here on the page manager to have allocated a contiguous range of pages
            assert mLastPage == -1 || mLastPage == thePageID - 1;

            mLastPage = thePageID;
        }

        /**
         * Returns the span and resets both ids so the next bucket's pages start a fresh range.
         */
        private Range<Long> resetRange() {
            Range<Long> aRange = Range.closed(mFirstPage, mLastPage);
            mLastPage = -1;
            mFirstPage = -1;
            return aRange;
        }
    }
}

package com.selrobex.drasator.index.disk.btree.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.ObjectArrayList;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.Sorter;
import com.selrobex.common.collect.ArrayIterator;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.SortedIterators;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.AddListener;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.btree.KeysInfo;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Builds a {@link BPlusTree} from elements added in any order</p>
 *
 */
public abstract class UnsortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T>, ExternalSorter<T> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(UnsortedBPlusTreeBuilder.class);

    /**
     * Options
     */
    private final Metadata mOptions;

    /**
     * Where the pages will be stored
     */
    protected final PageManager mPageManager;

    /**
     * How the keys will be stored
     */
    private final KeysIO<T> mKeysIO;

    /**
     * Compression for our keys
     */
    protected final SortedDataCompressor<T> mCompression;

    /**
     * The comparator used to order the values
     */
    private final Comparator<T> mComparator;

    /**
     * The progress monitor
     */
    private ProgressMonitor mProgressMonitor;

    /**
     * The listener notified of each added element
     */
    private final AddListener<T> mListener;

    /**
     * The location of the buckets, the iterators might not be in the order in which we want
     */
    private final List<LongIterator> mBuckets;

    /**
     * The current bucket of items to sort
     */
    private T[] mBucket;

    /**
     * How many items are in the bucket
     */
    private int mBucketCount;

    /**
     * The bucket sorter
     */
    private Sorter<T> mBucketSorter;

    /**
     * The number of items added to the builder
     */
    private long mAddedCount;

    /**
     * Create a new {@link UnsortedBPlusTreeBuilder}.
     *
     * @param theOpts           the options
     * @param thePageManager    the page manager
     * @param theKeysIO         the keys
     * @param theCompression    the key compression
     * @param theComparator     the comparator to compare keys
     * @param theProgressMonitor the progress monitor
     */
    public UnsortedBPlusTreeBuilder(final Metadata theOpts,
                                    final PageManager thePageManager,
                                    final KeysIO<T> theKeysIO,
                                    final SortedDataCompressor<T> theCompression,
                                    final Comparator<T> theComparator,
                                    final ProgressMonitor theProgressMonitor,
                                    final AddListener<T> theListener) throws IOException {
        Preconditions.checkNotNull(theComparator);
        mOptions = theOpts;
        mPageManager = thePageManager;
        mKeysIO = theKeysIO;
        mCompression = theCompression;
        mComparator = theComparator;
        mProgressMonitor = theProgressMonitor;
        mListener = theListener;

        // The bucket size from the options bounds how many elements are sorted in memory before
        // being written out as one run.
        final int aBucketLength = DiskOptions.bulkLoadingBucketSize(mOptions);

        mBucket = ArrayUtil.newArray(aBucketLength);
        mBucketCount = 0;

        mBucketSorter = Sorter.create(aBucketLength, mComparator);

        mBuckets = Lists.newArrayList();
    }

    /**
     * Return the configured progress monitor
     *
     * @return the progress monitor
     */
    public ProgressMonitor getProgressMonitor() {
        return mProgressMonitor;
    }

    public void setProgressMonitor(final ProgressMonitor theProgressMonitor) {
        mProgressMonitor = theProgressMonitor;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public void add(final T theElement) throws IOException {
        // The bucket always has room on entry, because it is flushed as soon as it becomes full.
        mBucket[mBucketCount++] = theElement;

        if (isBufferFull()) {
            flush();
        }
    }

    /**
     * Add the buffer to the tree builder.
     *
     * @param theBuffer the buffer of items
     *
     * @throws IOException
     */
    public void add(final BufferList<Quad> theBuffer) throws IOException {
        // This neither checks capacity nor flushes. The caller must keep theBuffer.size() within
        // getBufferRemaining() and call flush once isBufferFull() is true.
        System.arraycopy(theBuffer.array(), 0, mBucket, mBucketCount, theBuffer.size());
        mBucketCount += theBuffer.size();
    }

    /**
     * Return whether the add buffer is full
     *
     * @return true if the buffer is full
     */
    public boolean isBufferFull() {
        return mBucketCount == mBucket.length;
    }

    /**
     * Return how much space is remaining in the add buffer
     *
     * @return the remaining space in the buffer
     */
    public int getBufferRemaining() {
        return mBucket.length - mBucketCount;
    }

    /**
     * Persist the elements in our cache.
     *
     * @throws IOException
     */
    public void flush() throws IOException {
        if (mBucketCount == 0) {
            return;
        }

        final T[] aBucket = mBucket;
        // mBucket is put back only after the sort and write succeed.
        mBucket = null;
        mBucketSorter.sort(aBucket, 0, mBucketCount);
        mProgressMonitor.increment(mBucketCount);

        PeekingIterator<T> aBucketIterator = new ArrayIterator<T>(aBucket, 0, mBucketCount);

        assert aBucketIterator.hasNext();

        // Each flushed bucket becomes one sorted run on disk, and its block range is kept for the
        // merge.
        LongIterator aRange = writeBucket(aBucketIterator);

        mBuckets.add(aRange);

        // Only flushed elements are counted here. size() adds the ones still pending in the
        // bucket.
        mAddedCount += mBucketCount;

        mBucketCount = 0;
        mBucket = aBucket;
    }

    /**
     * Write the current set of elements to disk and return the
     * range of blocks holding the data.
     * @param theElements the ordered elements to write
     * @return the range of blocks where the elements are stored
     * @throws IOException if there is a problem writing
     */
    protected abstract LongIterator writeBucket(final Iterator<T> theElements) throws IOException;

    /**
     * Read the bucket from the specified range of blocks
     * @param theRange the range of blocks to read
     * @return an ordered iterator of the data
     * @throws IOException if there is a problem reading
     */
    protected abstract PeekingIterator<T> readBucket(final LongIterator theRange) throws IOException;

    /**
     * Build the B+Tree.
     * @return the B+Tree
     * @throws IOException - if there is a problem building the tree
     */
    @Override
    public BPlusTree<T> build() throws IOException {

        // sortedElements flushes and drops the bucket and sorter, so nothing can be added after
        // build.
        Iterator<T> aSortedElements = sortedElements();

        mergeBuckets(aSortedElements);

        if (mListener != null) {
            mListener.finish();
        }

        return BPlusTreeFactory.factory()
            .comparator(mComparator)
            .compressor(mCompression)
            .pages(mPageManager)
            .keys(mKeysIO)
            .build();
    }

    /**
     * Return an iterator over the elements of our tree in order. No new objects can be added to the tree via this builder
     * after this call is made.
     *
     * @return an iterator over the sorted elements
     */
    @Override
    public Iterator<T> sortedElements() throws IOException {
        // flush current bucket
        flush();

        // free up some space
        mBucket = null;
        mBucketSorter = null;

        LOGGER.debug("{} buckets created", mBuckets.size());

        Function<LongIterator, PeekingIterator<T>> aBucketReader = new Function<LongIterator, PeekingIterator<T>>() {

            @Override
            public PeekingIterator<T> apply(final LongIterator theBucket) {
                try {
                    return readBucket(theBucket);
                }
                catch (IOException e) {
                    // Function cannot throw checked exceptions, so read failures surface as
                    // RuntimeException during the merge.
                    throw new RuntimeException(e);
                }
            }
        };

        // Lists.transform returns a lazy view, so readBucket runs when an element is accessed, not
        // here.
        List<PeekingIterator<T>> aIterators = Lists.transform(mBuckets, aBucketReader);

        // This is a k-way merge of the sorted runs, ordered by mComparator.
        return SortedIterators.union(aIterators, mComparator);
    }

    protected void mergeBuckets(final Iterator<T> theSortedElements) throws IOException {
        KeysCreator aKeysCreator = new KeysCreator();

        // With no elements, no writer is created, but an empty key set is still written.
        boolean aHasElements = theSortedElements.hasNext();

        if (aHasElements) {
            PageObjectWriter<T> mObjectWriter = new PageObjectWriterImpl<T>(mPageManager, mCompression);
            mObjectWriter.listener(aKeysCreator);

            // without a listener, write all elements at once instead of one by one
            if (mListener == null) {
                mObjectWriter.write(theSortedElements);
            }
            else {
                while (theSortedElements.hasNext()) {
                    T aElement = theSortedElements.next();
                    // The listener sees each element before it is written.
                    mListener.added(aElement);
                    mObjectWriter.write(aElement);
                }
            }

            mObjectWriter.flush();
        }

        KeysInfo<T> aKeys = aKeysCreator.createKeys();

        // elements not written (e.g. duplicates) still count towards the progress monitor
        if (mAddedCount > aKeys.getTotalSize()) {
            mProgressMonitor.increment(mAddedCount - aKeys.getTotalSize());
        }

        mKeysIO.write(aKeys);
    }

    @Override
    public void close() throws IOException {
        mBucket = null;
    }

    /**
     * Return the number of elements which have been added to the builder.
     *
     * @return the number of elements added
     */
    @Override
    public long size() {
        // This includes elements still waiting in the unflushed bucket.
        return mAddedCount + mBucketCount;
    }

    private class KeysCreator implements PageListener<T> {

        /**
         * aKeys and aPos are parallel lists: index i holds the first element of page i and its
         * page ID.
         */
        final ObjectArrayList<T> aKeys = new ObjectArrayList<T>();
        final LongArrayList aPos = new LongArrayList();
        final MutableLong aWrittenCount = new MutableLong(0);

        @Override
        public void pageCreated(final long thePageID, final T theFirst, final T theLast, final int theCount) {

            aKeys.add(theFirst);
            aPos.add(thePageID);
            aWrittenCount.add(theCount);

            mProgressMonitor.increment(theCount);
        }

        public KeysInfo<T> createKeys() {
            // The hppc buffers can be longer than their contents. elementsCount marks how many
            // entries are valid.
            return new ArrayKeysInfo<T>(aKeys.buffer, aPos.buffer, aKeys.elementsCount, aWrittenCount.longValue());

        }
    }

}

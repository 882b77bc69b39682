/*
 * Collects unsorted elements into a fixed-size array bucket sized by the bulk-loading bucket
 * option. When the bucket fills, flush sorts it and hands it to the subclass's writeBucket, which
 * returns page ids that are kept as one entry per bucket. sortedElements flushes the remainder and
 * returns a lazy sorted union of all buckets, each read back through the subclass's readBucket.
 * mergeBuckets writes that union through a page writer into the main page manager, where a
 * listener gathers the first element and page id of every page into the keys info. build then
 * opens the tree over those pages and keys. All adds must come before sortedElements, which drops
 * the bucket array.
 */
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
 * An implementation of {@link BPlusTreeBuilder} which collects the added elements in an in-memory array. When the array is full
 * it is sorted and written as a bucket of pages by the subclass. Building the tree merges all the sorted buckets and writes the
 * result to the {@link PageManager}.
 * 
 * 
 * @param <T>
 *            the type of the objects
 */
public abstract class UnsortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T>, ExternalSorter<T> {

	protected static final Logger LOGGER = LoggerFactory.getLogger(UnsortedBPlusTreeBuilder.class);

	private final Metadata mOptions;
	protected final PageManager mPageManager;
	private final KeysIO<T> mKeysIO;
	protected final SortedDataCompressor<T> mCompression;
	private final Comparator<T> mComparator;
	private ProgressMonitor mProgressMonitor;
	private final AddListener<T> mListener;

	/**
	 * Holds one page-id iterator per written bucket, in write order. Each iterator is consumed
	 * when its bucket is read back.
	 */
	private final List<LongIterator> mBuckets;

	private T[] mBucket;
	private int mBucketCount;
	private Sorter<T> mBucketSorter;
	/**
	 * Counts elements already written in buckets. The partly filled bucket is counted separately
	 * in mBucketCount.
	 */
	private long mAddedCount;

	public UnsortedBPlusTreeBuilder(Metadata theOpts, PageManager thePageManager, KeysIO<T> theKeysIO,
			SortedDataCompressor<T> theCompression, Comparator<T> theComparator, ProgressMonitor theProgressMonitor,
			AddListener<T> theListener) throws IOException {

		Preconditions.checkNotNull(theComparator);

		mOptions = theOpts;
		mPageManager = thePageManager;
		mKeysIO = theKeysIO;
		mCompression = theCompression;
		mComparator = theComparator;
		mProgressMonitor = theProgressMonitor;
		mListener = theListener;

		int bucketLength = DiskOptions.bulkLoadingBucketSize(mOptions);
		mBucket = (T[]) ArrayUtil.newArray(bucketLength);
		mBucketCount = 0;
		mBucketSorter = Sorter.create(bucketLength, mComparator);

		mBuckets = Lists.newArrayList();
	}

	public ProgressMonitor getProgressMonitor() {
		return mProgressMonitor;
	}

	public void setProgressMonitor(ProgressMonitor theProgressMonitor) {
		mProgressMonitor = theProgressMonitor;
	}

	/**
	 * Adds the element to be processed.
	 * 
	 * @param theElement
	 *            the element
	 * @throws java.io.IOException
	 *             if an IO error has occurred
	 */
	@Override
	public void add(T theElement) throws IOException {
		// Flushing as soon as the last slot is filled keeps the index in range for the next add.
		mBucket[mBucketCount++] = theElement;
		if (isBufferFull()) {
			flush();
		}
	}

	/**
	 * Unlike add(T), this never flushes, even when the copy fills the bucket. isBufferFull and
	 * getBufferRemaining report the state afterwards.
	 */
	public void add(BufferList<Quad> theBuffer) throws IOException {
		System.arraycopy(theBuffer.array(), 0, mBucket, mBucketCount, theBuffer.size());
		mBucketCount += theBuffer.size();
	}

	public boolean isBufferFull() {
		return mBucketCount == mBucket.length;
	}

	public int getBufferRemaining() {
		return mBucket.length - mBucketCount;
	}

	public void flush() throws IOException {
		if (mBucketCount == 0) {
			return;
		}

		T[] aBucket = mBucket;

		// Don't allow adds to the previous array
		mBucket = null;

		// sort the objects
		mBucketSorter.sort(aBucket, 0, mBucketCount);

		// Progress is counted once here for each sorted element and again for each written element
		// during the merge.
		mProgressMonitor.increment(mBucketCount);

		@SuppressWarnings("unchecked")
		PeekingIterator<T> aBucketIterator = (PeekingIterator<T>) new ArrayIterator<T>(aBucket, 0, mBucketCount);

		assert aBucketIterator.hasNext();

		LongIterator aRange = writeBucket(aBucketIterator);

		// The bucket is recorded only after writeBucket returns, so a failed write adds no bucket.
		mBuckets.add(aRange);
		mAddedCount += mBucketCount;

		// restore stuff to be re-used
		mBucketCount = 0;
		// The same array is reused for the next bucket, so its contents must be fully written
		// before this point.
		mBucket = aBucket;
	}

	protected abstract LongIterator writeBucket(Iterator<T> bucketIter) throws IOException;

	protected abstract PeekingIterator<T> readBucket(LongIterator theRange) throws IOException;

	@Override
	public BPlusTree<T> build() throws IOException {
		// sortedElements flushes the last partial bucket, so elements still held in memory are
		// included.
		Iterator<T> aSortedElements = sortedElements();
		mergeBuckets(aSortedElements);
		if (mListener != null) {
			mListener.finish();
		}
		// The factory is given the same page manager and keys IO that the merge has just written
		// to, so this step must come after mergeBuckets.
		return BPlusTreeFactory.factory().comparator(mComparator).compressor(mCompression).pages(mPageManager).keys(mKeysIO).build();
	}

	@Override
	public Iterator<T> sortedElements() throws IOException {
		flush();

		// let the gc clean-up our mess
		mBucket = null;
		mBucketSorter = null;

		LOGGER.debug("{} buckets created", mBuckets.size());

		Function<LongIterator, PeekingIterator<T>> aBucketReader = new Function<LongIterator, PeekingIterator<T>>() {

			/** {@inheritDoc} */
			@Override
			public PeekingIterator<T> apply(LongIterator theBucket) {
				try {
					return readBucket(theBucket);
				}
				catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};

		// Lists.transform gives a lazy view, so each bucket is opened through readBucket only when
		// the union reads the list.
		List<PeekingIterator<T>> aIterators = Lists.transform(mBuckets, aBucketReader);
		return SortedIterators.union(aIterators, mComparator);
	}

	protected void mergeBuckets(Iterator<T> theSortedElements) throws IOException {

		KeysCreator aKeysCreator = new KeysCreator();

		boolean aHasElements = theSortedElements.hasNext();

		// When there are no elements, no page writer is created and the keys info written below is
		// empty.
		if (aHasElements) {
			PageObjectWriter<T> mObjectWriter = new PageObjectWriterImpl<T>(mPageManager, mCompression);
			mObjectWriter.listener(aKeysCreator);

			if (mListener == null) {
				mObjectWriter.write(theSortedElements);
			}
			else {
				while (theSortedElements.hasNext()) {
					T aElement = theSortedElements.next();
					mListener.added(aElement);
					mObjectWriter.write(aElement);
				}
			}

			mObjectWriter.flush();

		}

		KeysInfo<T> aKeys = aKeysCreator.createKeys();
		// Example: if 1000 elements were added but only 990 were reported written, the monitor
		// gets 10 more increments, so the second count still totals 1000.
		if (mAddedCount > aKeys.getTotalSize()) {
			mProgressMonitor.increment(mAddedCount - aKeys.getTotalSize());
		}

		mKeysIO.write(aKeys);
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws IOException {
		mBucket = null;
	}

	@Override
	public long size() {
		// Includes the elements still waiting in the unflushed bucket.
		return mAddedCount + mBucketCount;
	}

	private class KeysCreator implements PageListener<T> {

		/**
		 * Keys, page ids and counts line up by index, with one entry per page of merged output.
		 */
		final ObjectArrayList<T> aKeys = new ObjectArrayList<T>();
		final LongArrayList aPos = new LongArrayList();
		final MutableLong aWrittenCount = new MutableLong(0);

		@Override
		public void pageCreated(long thePageID, T theFirst, T theLast, int theCount) {
			aKeys.add(theFirst);
			aPos.add(thePageID);
			aWrittenCount.add(theCount);
			mProgressMonitor.increment(theCount);
		}

		public KeysInfo<T> createKeys() {
			return new ArrayKeysInfo<T>(aKeys.buffer, aPos.buffer, aKeys.elementsCount, aWrittenCount.longValue());
		}
	}
}

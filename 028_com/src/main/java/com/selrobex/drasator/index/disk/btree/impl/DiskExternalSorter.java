/*
 * Sorts elements that do not fit in memory by gathering them in a bounded in-memory bucket,
 * sorting each full bucket and writing it as a run of consecutive pages to a temporary page store.
 * The run's page range is recorded by a listener on the page writer. A run can be written on an
 * executor, and every later add, finish or size call first waits for that pending write. Reading
 * back merges the recorded runs with whatever is still in memory, either as a plain sorted
 * iterator or as a skipping one.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An {@link ExternalSorter} that leverages another {@link PageManager} to store the intermediate values.</p>
 */
public class DiskExternalSorter<T> implements ExternalSorter<T> {
	// CHECKSTYLE:OFF
	protected static final Logger LOGGER = LoggerFactory.getLogger(DiskExternalSorter.class);
	// CHECKSTYLE:ON

	protected final SortedDataCompressor<T> mCompression;

	private final Comparator<T> mComparator;

	/**
	 * One closed page-id range per run written to the temp store, in the order the runs were
	 * written.
	 */
	private final List<Range<Long>> mBuckets;

	private final CancellationPoint mCancellationPoint;

	private ExtendedBufferList<T> mBucket;

	private final ExecutorService mExecutor;

	private Future<Void> mFlush;

	/**
	 * Count of elements already written to disk; the in-memory bucket's size is added on top in
	 * size().
	 */
	private long mAddedCount;

	private PageManager mTempFile;

	private final AtomicBoolean mFinished = new AtomicBoolean(false);

	private PageObjectWriter<T> mObjectWriter;

	private PageRangeListener<T> mPageListener;

	public DiskExternalSorter(PageManager theManager, Options theOptions, SortedDataCompressor<T> theCompression, Comparator<T> theComparator) {
		this(theManager, theOptions, theCompression, theComparator, new DummyCancellationPoint());
	}

/**
 * Bucket capacity comes from the ESTIMATED_SIZE option, and the page writer reports each created
 * page to the range listener so writeBucket can learn which pages a run occupied.
 */
public DiskExternalSorter(PageManager theManager, Options theOptions, SortedDataCompressor<T> theCompression, Comparator<T> theComparator, CancellationPoint theCancellationPoint) {
		Preconditions.checkNotNull(theComparator);
		mTempFile = theManager;
		mCompression = theCompression;
		mComparator = theComparator;
		mCancellationPoint = theCancellationPoint;

		int theEstimatedSize = theOptions.get(IndexUpdateOptions.ESTIMATED_SIZE);
		mBucket = BufferLists.sortedLimited(theEstimatedSize);

		mBuckets = Lists.newArrayList();

		mPageListener = new PageRangeListener<T>();
		mObjectWriter = new PageObjectWriterImpl<T>(mTempFile, mCompression, mCancellationPoint);
		mObjectWriter.listener(mPageListener);
		
		mExecutor = DrasatorExecutor.get();

		// A completed future lets the first waitForFlush return at once.
		mFlush = Futures.immediateFuture(null);
	}

	/**
	 * {@inheritDoc}
	 */
	public Void value(T theElement) throws IndexException {
		waitForFlush();

		mCancellationPoint.check();

		// When add reports true the bucket is written synchronously, on the caller's thread.
		if (mBucket.add(theElement)) {
			flushNow(mBucket);
		}
		
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void values(BufferList<T> theBuffer) throws IndexException {
		if (mFinished.get()) {
			throw new IllegalStateException("already closed");
		}
		waitForFlush();

		// Example with capacity 1000: a bucket of 900 plus a buffer of 200 gives 1100, so the 900
		// are written first and the 200 then go into the emptied bucket. A buffer of 1500 exceeds
		// capacity on its own and is copied into a temporary fixed bucket and written directly.
		if (mBucket.size() + theBuffer.size() > mBucket.capacity()) {
			if (!mBucket.isEmpty()) {
				flushNow(mBucket);
			}
			if (theBuffer.size() > mBucket.capacity()) {
				LOGGER.warn("Capacity overflow: {} > {}", theBuffer.size(), mBucket.capacity());
				//capacity overflow
				BufferList<T> aTempBucket = BufferLists.fixed(theBuffer.size());
				aTempBucket.addAll(theBuffer);
				flushNow(aTempBucket);
				// The temporary bucket never enters mBucket, so the oversized buffer is not added
				// to it again.
				return;
			}
		}
		
		if (mBucket.addAll(theBuffer)) {
			flush(mBucket);
		}
	}

	private void flush(final BufferList<T> aBucket) throws IndexException {
		// With no executor available the write happens inline; otherwise the pending future is
		// kept so the next call waits before touching mBucket again.
		if (mExecutor == null) {
			flushNow(aBucket);
		} else {
			mFlush = mExecutor.submit(new Callable<Void>() {
				public Void call() throws IndexException {
					flushNow(aBucket);
					return null;
				}
			});
		}
	}

	private void waitForFlush() throws IndexException {
		try {
			mCancellationPoint.check();

			// Any failure of the background write, including cancellation, is rethrown here as an
			// IndexException.
			mFlush.get();
		} catch (Exception e) {
			throw new IndexException(e);
		}
	}

	private void flushNow(BufferList<T> aBucket) throws IndexException {
		try {
			// The size is taken before writing and clearing so the count reflects what was
			// written.
			int mBucketCount = aBucket.size();

			mCancellationPoint.check();

			aBucket.sort(mComparator);
			PeekingIterator<T> aBucketIterator = Iterators.peekingIterator(aBucket.iterator());

			// The bucket must not be empty, since an empty run would record no pages.
			assert aBucketIterator.hasNext();

			Range<Long> aRange = writeBucket(aBucketIterator);

			mBuckets.add(aRange);

			mAddedCount += mBucketCount;

			// Only the shared bucket is reused; a temporary overflow bucket is simply dropped.
			if (mBucket == aBucket) {
				mBucket.clear();
			}
		} catch (IOException e) {
			throw new IndexException(e);
		}
	}

	protected Range<Long> writeBucket(Iterator<T> bucketIter) throws IOException {
		mObjectWriter.write(bucketIter);
		mObjectWriter.flush();
		// Flushing the writer ensures every page of this run has been reported before the range is
		// collected and the listener reset for the next run.
		return mPageListener.resetRange();
	}

	protected Iterator<T> readBucket(Range<Long> theRange) {
		return PageIterators.rangeIterator(mTempFile, mCompression, LongIterators.forRange(theRange.lowerEndpoint(), theRange.upperEndpoint()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finish() throws IndexException {

	}

	private void finishInternal() throws IndexException {
		waitForFlush();

		// Only the first caller proceeds; later calls return after waiting for any pending write.
		if (!mFinished.compareAndSet(false, true)) {
			return;
		}

		// The in-memory bucket is written out only when more than 100 runs are already on disk;
		// otherwise it stays in memory and is merged directly by the readers.
		if (mBuckets.size() > 100 && mBucket != null && !mBucket.isEmpty()) {
			flushNow(mBucket);
			mBucket = null;
		}

		LOGGER.debug("{} buckets created", mBuckets.size());
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<T> sort() throws IndexException {
		finishInternal();

		// Capacity is one slot per disk run plus one for the in-memory bucket.
		SortedIterators.UnionBuilder<T> aIteratorsBuilder = SortedIterators.unionBuilder(mComparator, mBuckets.size() + 1);

		if (mBucket != null && !mBucket.isEmpty()) {
			mBucket = mBucket.sort(mComparator);

			PeekingIterator<T> aBucketIt = mBucket.uniqueIterator();
			// With no disk runs the sorted in-memory bucket is the whole result and needs no
			// merge.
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

	/**
	 * {@inheritDoc}
	 */
	public PeekingSkippingIterator<T> skippableSort() throws IndexException {
		finishInternal();

		SkippingIterator<T> aIt = SkippingIterators.emptyIterator();

		if (mBucket != null && !mBucket.isEmpty()) {
			// resort it in place
			mBucket = mBucket.sort(mComparator);
			// Duplicates are removed so the sorted array built next holds distinct values.
			mBucket.filterDuplicates();

			aIt = SortedArray.build(mBucket.array(), mBucket.size(), mComparator).iterator();
		}

		for (Range<Long> aBucket : mBuckets) {

			SkippingIterator<T> aBucketIt = PageIterators.skippingRangeIterator(mTempFile, mCompression, mComparator, LongIterators.forRange(aBucket.lowerEndpoint(), aBucket.upperEndpoint()));

			// Each run is unioned with the accumulated iterator, building a chain of pairwise
			// unions.
			aIt = SkippingIterators.union(mComparator, aBucketIt, aIt);
		}

		return SkippingIterators.peekingIterator(aIt);
	}

	/**
	 * {@inheritDoc}
	 */
	public long size() {
		Futures.getUnchecked(mFlush);
		// mBucket is null after it was flushed in finishInternal or after close.
		return mAddedCount + (mBucket == null ? 0 : mBucket.size());
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() throws IndexException {
		// A background flush may still write to the temp file; its failure is thrown after the
		// file is closed.
		Exception aFlushEx = null;
		try {
			// getUnchecked throws an unchecked exception if the pending write failed; it is kept
			// so the temp file still gets cleared and closed.
			Futures.getUnchecked(mFlush);
		} catch (Exception e) {
			aFlushEx = e;
		}
		mBucket = null;

		IOException ex = null;
		if(mTempFile != null) {
			try {
				mTempFile.clear();
			} catch (IOException e) {
				ex = e;
			} finally {
				try {
					// Close runs even when clear fails; a close failure replaces the clear failure
					// in ex.
					mTempFile.close();
				} catch (IOException e) {
					ex = e;
				}
			}
		}
		
		// A temp-file error is reported in preference to an earlier write failure.
		if (ex != null) {
			throw new IndexException(ex);
		}
		if (aFlushEx != null) {
			throw new IndexException(aFlushEx);
		}
	}

	private static class PageRangeListener<T> implements PageListener<T> {

		private long mFirstPage;
		private long mLastPage;
		
		{
			mFirstPage = -1L;
			mLastPage = -1L;
		}

		@Override
		public void pageCreated(long thePageID, T theFirst, T theLast, int theObjectCount, int theByteCount) {
			if (mFirstPage == -1L) {
				mFirstPage = thePageID;
			}

			// The pages of one run are expected to have consecutive ids, which is what lets a
			// single closed range describe the run.
			assert mLastPage == -1L || mLastPage == thePageID - 1L;

			mLastPage = thePageID;
		}

		private Range<Long> resetRange() {

			// If no page was reported since the last reset, the range is from -1 to -1.
			Range<Long> aRange = Range.closed(mFirstPage, mLastPage);
			
			mLastPage = -1L;
			mFirstPage = -1L;

			return aRange;
		}
	}
}

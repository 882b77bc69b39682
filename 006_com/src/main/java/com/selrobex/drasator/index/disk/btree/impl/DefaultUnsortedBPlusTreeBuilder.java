/*
 * Implements bucket storage for the superclass's bulk load. writeBucket streams each bucket
 * through a compressing object writer into a single-page temp file and returns the range of pages
 * that bucket occupied. readBucket turns such a range back into an iterator over the same file.
 * PageRangeListener links pages to buckets by recording the first and last page created between
 * resets. build() and close() both clear and close the temp file.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.AddListener;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeBuilder;
import com.selrobex.drasator.index.disk.btree.KeysIO;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.metadata.Metadata;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Builder for unsorted BPlusTrees that uses a temporary index file to store sorted elements as part of a bulk-load operation.
 */
public class DefaultUnsortedBPlusTreeBuilder<T> extends UnsortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T> {

	private final PageManager mTempFile;
	private final PageObjectWriter<T> mObjectWriter;
	private final PageRangeListener<T> mPageListener;

	public DefaultUnsortedBPlusTreeBuilder(final Metadata theOpts,
                                         final Directory theTempDirectory,
                                         final PageManager thePageManager,
                                         final KeysIO<T> theKeysIO,
                                         final SortedDataCompressor<T> theCompression,
                                         final Comparator<T> theComparator,
                                         final ProgressMonitor theProgressMonitor,
                                         final AddListener<T> theListener) throws IOException {
		super(theOpts, thePageManager, theKeysIO, theCompression, theComparator, theProgressMonitor, theListener);
		int aPageSize = DiskOptions.pageSize(theOpts);
		long aFileSize = DiskOptions.fileSize(theOpts);
		String aTempName = theTempDirectory.getTempFilename();
		// The temp file takes its page size and file size from the same options as the tree.
		mTempFile = new PageManagerBuilder().fileName(aTempName).fileSize(aFileSize).pageSize(aPageSize).singlePage().build(theTempDirectory);
		
		mPageListener = new PageRangeListener<T>();
		
		mObjectWriter = new PageObjectWriterImpl<T>(mTempFile, theCompression);
		// Registered before any write, so the first bucket's pages are recorded.
		mObjectWriter.listener(mPageListener);
	}

	
	@Override
	protected LongIterator writeBucket(final Iterator<T> bucketIter) throws IOException {
		mObjectWriter.write(bucketIter);
		// Flushing before resetRange lets pages still pending in the writer count toward this
		// bucket's range rather than the next one.
		mObjectWriter.flush();
		
		return mPageListener.resetRange();
	}


	@Override
	protected PeekingIterator<T> readBucket(LongIterator theRange) {
		// Decodes the given page range from the temp file with the same compressor that wrote it.
		return new PageManagerIterator<T>(mTempFile, mCompression, theRange);
	}
	
	@Override
	public BPlusTree<T> build() throws IOException {
		BPlusTree<T> aTree = super.build();
		
		// The sorted buckets are no longer needed once the superclass has built the tree.
		mTempFile.clear();
		mTempFile.close();
		
		return aTree;
	}

	@Override
	public void close() throws IOException {
		// The finally block closes the file even if clear() throws; super.close() runs only after
		// both steps succeed.
		try {
			mTempFile.clear();
		}
		finally {
			mTempFile.close();
		}
		
		super.close();
	}
	
	/**
	 * Listener to capture a contiguous range of pages from the given {@link PageManager}
	 */
	private static class PageRangeListener<T> implements PageListener<T> {
		
		/**
		 * -1 marks that no page has been created since the last reset.
		 */
		private long mFirstPage = -1;
		private long mLastPage = -1;
		
		@Override
		public void pageCreated(final long thePageID, final T theFirst, final T theLast, final int theCount) {
			// Only the first page after a reset sets the start, while every page moves the end;
			// pages 7, 8 and 9 give the range (7, 9).
			if (mFirstPage == -1) {
				mFirstPage = thePageID;
			}
			mLastPage = thePageID;
		}
		
		/**
		 * Return the range of pages created since the last reset and start a new range.
		 * 
		 * @return a {@link LongIterator}
		 */
		private LongIterator resetRange() {
			// If no page was created since the last reset, both bounds passed here are -1.
			LongIterator aRange = LongIterators.forRange(mFirstPage, mLastPage);
			mLastPage = -1;
			mFirstPage = -1;
			
			return aRange;
		}
	}
}

/*
 * Builds a B+Tree from elements given in any order and spills each sorted bucket to a private temp
 * file made in the given directory with the configured page and file sizes. The inherited flush
 * hands each sorted bucket to writeBucket, which writes it through a page writer. The writer's
 * listener records the first and last page id created, and that range identifies the bucket. At
 * build time the inherited merge reads the buckets back by range through readBucket. Once the
 * merged tree is in the main page manager, the temp file is cleared and closed.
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
 * A default B+Tree builder
 * 
 * 
 * @param <T>
 *            the type of the objects
 */
public class DefaultUnsortedBPlusTreeBuilder<T> extends UnsortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T> {

	private final PageManager mTempFile;
	private final PageObjectWriter<T> mObjectWriter;
	private final PageRangeListener<T> mPageListener;

	public DefaultUnsortedBPlusTreeBuilder(Metadata theOpts, Directory theTempDirectory, PageManager thePageManager,
			KeysIO<T> theKeysIO, SortedDataCompressor<T> theCompression, Comparator<T> theComparator,
			ProgressMonitor theProgressMonitor, AddListener<T> theListener) throws IOException {

		super(theOpts, thePageManager, theKeysIO, theCompression, theComparator, theProgressMonitor, theListener);

		int aPageSize = DiskOptions.pageSize(theOpts);
		long aFileSize = DiskOptions.fileSize(theOpts);

		String aTempName = theTempDirectory.getTempFilename();
		mTempFile = new PageManagerBuilder().fileName(aTempName)
		                                    .fileSize(aFileSize)
		                                    .pageSize(aPageSize)
		                                    .singlePage()
		                                    .build(theTempDirectory);

		mPageListener = new PageRangeListener<T>();
		mObjectWriter = new PageObjectWriterImpl<T>(mTempFile, theCompression);
		mObjectWriter.listener(mPageListener);
	}

	@Override
	protected LongIterator writeBucket(Iterator<T> bucketIter) throws IOException {
		// Flushing before taking the range makes sure all of this bucket's pages are written and
		// reported to the listener before the range is read and reset.
		mObjectWriter.write(bucketIter);
		mObjectWriter.flush();
		return mPageListener.resetRange();
	}

	@Override
	protected PeekingIterator<T> readBucket(LongIterator theRange) {
		// Pages are not freed as they are read here, because the whole temp file is cleared later
		// in build or close.
		return new PageManagerIterator<T>(mTempFile, mCompression, theRange);
	}

	/** {@inheritDoc} */
	@Override
	public BPlusTree<T> build() throws IOException {
		BPlusTree<T> aTree = super.build();
		// The merged output lives in the main page manager, so the bucket pages in the temp file
		// are no longer needed.
		mTempFile.clear();
		mTempFile.close();
		return aTree;
	}

	@Override
	public void close() throws IOException {
		try {
			mTempFile.clear();
		}
		finally {
			mTempFile.close();
		}
		super.close();
	}

	private static class PageRangeListener<T> implements PageListener<T> {

		/**
		 * A value of -1 marks that no page has been created since the last reset.
		 */
		private long mFirstPage = -1;
		private long mLastPage = -1;

		@Override
		public void pageCreated(long thePageID, T theFirst, T theLast, int theCount) {
			if (mFirstPage == -1) {
				mFirstPage = thePageID;
			}
			mLastPage = thePageID;
		}

		private LongIterator resetRange() {
			// Example: a bucket written to pages 7, 8 and 9 gives first 7 and last 9, so the range
			// runs from 7 to 9. This relies on one bucket's pages having consecutive ids. Both
			// fields then return to -1 for the next bucket.
			LongIterator aRange = LongIterators.forRange(mFirstPage, mLastPage);
			mLastPage = -1;
			mFirstPage = -1;
			return aRange;
		}
	}
}

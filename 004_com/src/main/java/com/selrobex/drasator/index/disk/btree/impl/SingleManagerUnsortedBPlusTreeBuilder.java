/*
 * Builds a B+Tree from unsorted elements and uses one page manager for both the sorted buckets and
 * the final tree. Each bucket is written through a page writer whose listener collects every page
 * id created, and that list identifies the bucket. When the buckets are read back for the merge,
 * each page is freed after its last object is consumed.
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
 * A builder that uses a single file for both the buckets used for sorting and the actual tree.
 * 
 * 
 * @param <T>
 *            the type of the objects
 */
public class SingleManagerUnsortedBPlusTreeBuilder<T> extends UnsortedBPlusTreeBuilder<T> implements BPlusTreeBuilder<T> {

	private final PageObjectWriter<T> mObjectWriter;
	private final PageRangeListener<T> mPageListener = new PageRangeListener<T>();

	public SingleManagerUnsortedBPlusTreeBuilder(Metadata theOpts, PageManager thePageManager, KeysIO<T> theKeysIO,
			SortedDataCompressor<T> theCompression, Comparator<T> theComparator, ProgressMonitor theProgressMonitor,
			AddListener<T> theListener) throws IOException {

		super(theOpts, thePageManager, theKeysIO, theCompression, theComparator, theProgressMonitor, theListener);

		mObjectWriter = new PageObjectWriterImpl<T>(thePageManager, theCompression);
		mObjectWriter.listener(mPageListener);
	}

	@Override
	protected LongIterator writeBucket(Iterator<T> bucketIter) throws IOException {
		mObjectWriter.write(bucketIter);
		mObjectWriter.flush();
		// Flushing first makes the listener see all of this bucket's pages before the list is
		// taken and replaced.
		return mPageListener.resetRange();
	}

	@Override
	protected PeekingIterator<T> readBucket(LongIterator theRange) {
		// Freeing pages as they are read releases the bucket pages inside the same manager that
		// receives the merged tree.
		return new PageManagerIterator<T>(mPageManager, mCompression, theRange, true);
	}

	private static class PageRangeListener<T> implements PageListener<T> {

		private LongArrayList mList = new LongArrayList();

		@Override
		public void pageCreated(long thePageID, T theFirst, T theLast, int theCount) {
			// Every id is kept, so the bucket is described correctly even if its pages are not
			// consecutive.
			mList.add(thePageID);
		}

		private LongIterator resetRange() {
			LongArrayList aList = mList;
			// A fresh list starts the next bucket. The old list is copied into an exact-length
			// array for the iterator.
			mList = new LongArrayList();
			return LongIterators.forArray(aList.toArray());
		}
	}
}

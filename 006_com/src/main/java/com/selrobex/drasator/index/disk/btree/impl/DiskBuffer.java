/*
 * Append-only, disk-backed buffer. add() sends elements through a compressing writer into a
 * single-page temp file, and iterating replays them page by page from page 0 to the last page the
 * writer reported. The buffer registers itself as its writer's listener to learn that last page.
 * Only the first iterator() call flushes; later calls do not flush again, so elements added after
 * the first iteration are not flushed by them. close() clears and closes the temp file.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.compression.DataCompressor;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.Iterator;

/**
 * Class for building a disk-backed buffer from a PageObjectWriter
 */
public class DiskBuffer<T> implements Iterable<T>, PageListener<T> {
	private final DataCompressor<T> mCompression;
	private final Directory mDirectory;
	private final PageManager mTempFile;
	private final PageObjectWriter<T> mObjectWriter;
	
	/**
	 * -1 until the writer reports its first page.
	 */
	private long mLastPage = -1;
	
	private boolean mFlushed = false;
	
	public DiskBuffer(Metadata theOpts, Directory theTempDirectory, DataCompressor<T> theCompression) throws IOException {
		mCompression = theCompression;
		mDirectory = theTempDirectory;
		int aPageSize = DiskOptions.pageSize(theOpts);
		long aFileSize = DiskOptions.fileSize(theOpts);
		mTempFile = new PageManagerBuilder().fileName(mDirectory.getTempFilename()).singlePage().fileSize(aFileSize).pageSize(aPageSize).build(mDirectory);
		mObjectWriter = new PageObjectWriterImpl<T>(mTempFile, theCompression);
		// The buffer listens to its own writer, so pageCreated below tracks the pages that add()
		// produces.
		mObjectWriter.listener(this);
	}
	
	/**
	 * Add the given element to this buffer.
	 */
	public void add(T theElement) throws IOException {
		mObjectWriter.write(theElement);
	}
	
	private void flush() {
		// The flag is set before flushing, so a failed flush is not retried on the next iterator()
		// call.
		if (!mFlushed) {
			mFlushed = true;
			try {
				mObjectWriter.flush();
				mTempFile.flush();
			} catch (IOException e) {
				// Wrapped because Iterable.iterator() cannot throw the checked IOException.
				throw new RuntimeException(e);
			}
		}
	}
	
	@Override
	public Iterator<T> iterator() {
		flush();
		// The range always starts at page 0 and ends at the last page reported through
		// pageCreated.
		return new PageManagerIterator<T>(mTempFile, mCompression, LongIterators.forRange(0, mLastPage));
	}
	
	public void close() throws IOException {
		try {
			mTempFile.clear();
		}
		finally {
			mTempFile.close();
		}
	}

	@Override
	public void pageCreated(long thePageID, T theFirst, T theLast, int theCount) {
		// Only the most recent page id is kept, because iteration always starts at page 0.
		mLastPage = thePageID;
	}
}

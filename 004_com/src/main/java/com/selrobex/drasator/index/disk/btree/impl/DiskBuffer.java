package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.compression.DataCompressor;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.util.Iterator;

/**
 * An {@link DiskBuffer} is an append-only structure for storing data. The structure allows for reading back
 * in the values which have been appended previously via iterator(). An {@link DiskBuffer} is not an {@link Index}, instead
 * it represents a glorified {@link List}. 
 * 
 * The {@link DiskBuffer} is intended to be used for transient or temporary data where it is not necessary to
 * go to the trouble of a B+Tree, but where reading and writing data in an efficient manner needs to be provided.
 * 
 * 
 */
public class DiskBuffer<T> {

	private final DataCompressor<T> mCompression;

	private final Directory mDirectory;
	
	private final PageManager mTempFile;
	
	private final PageObjectWriter<T> mObjectWriter ;
	
	/**
	 * Stays -1 until the writer's listener reports a page.
	 */
	private long mLastPage = -1;
	
	private boolean mFlushed = false;
	
	private long mAdded = 0;
	
	/**
	 * Create a new {@link DiskBuffer} using the given file compression when reading and writing to a fixed size.
	 * 
	 * @param theCompression
	 * @throws IOException
	 */
	public DiskBuffer(Metadata theOpts, Directory theTempDirectory, DataCompressor<T> theCompression) throws IOException {
		mCompression = theCompression;
		
		mDirectory = theTempDirectory;
		
		int aPageSize = DiskOptions.pageSize(theOpts);
		
		long aFileSize = DiskOptions.fileSize(theOpts);
		
		mTempFile = new PageManagerBuilder()
				             		.fileName(mDirectory.getTempFilename())
				             		.singlePage()
				             		.fileSize(aFileSize)
				             		.pageSize(aPageSize)
				             .build(mDirectory);		
		
		// our object writer assumes one page only
		mObjectWriter = new PageObjectWriterImpl<T>(mTempFile, theCompression);
		
		// Records the last page written, which sets how far iterator() reads.
		mObjectWriter.listener((thePageID, theFirst, theLast, theCount, theLen) -> mLastPage = thePageID);
	}
	
	/**
	 * Append the given value to the buffer.
	 * 
	 * @param theElement
	 * @throws IndexException
	 */
	public void value(T theElement) throws IndexException {
		mAdded++;
		try {
			mObjectWriter.write(theElement);
		}
		catch (IOException e) {
			throw new IndexException(); 
		}
	}
	
	public void values(BufferList<T> theBuffer) throws IndexException {
		mAdded += theBuffer.size();
		try {
			mObjectWriter.write(theBuffer);
		}
		catch (IOException e) {
			throw new IndexException();
		}
	}
	
	/**
	 * Ensure any data is flushed after completion and readers can begin iteration.
	 * 
	 */
	public void flush() {
		// Runs only once. mFlushed is set before flushing, so a flush that throws is not retried.
		if (!mFlushed) {
			mFlushed = true;
			
			try {
				mObjectWriter.flush();

				// Runs after the writer flush so pending objects reach their pages before the page
				// file is flushed.
				mTempFile.flush();
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Return an iterator over the values in the buffer, iteratable immediately even if the buffer is not filled up yet.
	 * @return
	 */
	public Iterator<T> iterator() {
		// Reads only pages 0 to mLastPage. Values still held by the writer are not visible until
		// it writes out a page or flush() runs.
		return PageIterators.rangeIterator(mTempFile, mCompression, LongIterators.forRange(0, mLastPage));
	}
	
	/**
	 * Close off the buffer and delete any temporary files, etc. Must be closed no longer referenced after closing.
	 * @throws IndexException
	 */
	public void close() throws IndexException {
		// close() always runs even if clear() fails. If both fail, the close() exception is the
		// one thrown.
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
				ex = e;
			}
		}
		
		if (ex != null) {
			throw new IndexException(ex);
		}
	}

	/**
	 * Returns the number of values in this buffer.
	 * @return
	 */
	public long size() {
		return mAdded;
	}

}

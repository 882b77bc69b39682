package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.PageListener;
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
 * <p>A {@link DiskBuffer} is an append-only buffer of objects
 * that can be written to, flushed, and then
 * later iterated over. No mechanism is provided for
 * <i>delete</i>ing from the buffer.
 * </p>
 */
public class DiskBuffer<T> {
    /**
     * The compression in use
     */
    private final DataCompressor<T> mCompression;

    /**
     * The file on disk
     */
    private final PageManager mTempFile;

    /**
     * The directory to create the buffer
     */
    private final Directory mDirectory;

    /**
     * The writer for put objects
     */
    private final PageObjectWriter<T> mObjectWriter;

    /**
     * The last page in the buffer
     */
    private long mLastPage = -1;

    /**
     * True if was flushed
     */
    private boolean mFlushed = false;

    /**
     * The number of put objects
     */
    private long mAdded = 0;

    /**
     * The temporary file is created in the given directory, with page size and file size taken
     * from the options.
     */
    public DiskBuffer(final Metadata theOpts, final Directory theTempDirectory, final DataCompressor<T> theCompression) throws IOException {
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
        mObjectWriter = new PageObjectWriterImpl<T>(mTempFile, theCompression);
        // Remembers the last page the writer has created. iterator() reads only pages 0 through
        // that page.
        mObjectWriter.listener(new PageListener<T>() {
            @Override
            public void pageCreated(final long thePageID, final T theFirst, final T theLast, final int theCount) {
                mLastPage = thePageID;
            }
        });
    }

    public void value(final T theElement) throws IndexException {
        // The count goes up before the write, so size() includes an element even if its write
        // throws.
        mAdded++;
        try {
            mObjectWriter.write(theElement);
        }
        catch (IOException e) {
            throw new IndexException(); //TODO exception message
        }
    }

    public void values(final BufferList<T> theBuffer) throws IndexException {
        // The whole buffer is counted before it is written, so a failed write still adds its full
        // size.
        mAdded += theBuffer.size();
        try {
            mObjectWriter.write(theBuffer);
        }
        catch (IOException e) {
            throw new IndexException(); //TODO exception message
        }
    }

    /**
     * Only the first call does any work. mFlushed is set before writing, so a call after a failed
     * flush does nothing. The writer is flushed before the file so its pending objects reach pages
     * first.
     */
    public void flush() {
        if (!mFlushed) {
            mFlushed = true;
            try {
                mObjectWriter.flush();
                mTempFile.flush();
            }
            catch (IOException e) {
                throw new RuntimeException(e); //TODO exception message
            }
        }
    }

    /**
     * Reads pages 0 to mLastPage, both included. Elements still held by the writer are not seen
     * until flush() has run.
     */
    public Iterator<T> iterator() {
        return PageIterators.rangeIterator(mTempFile, mCompression, LongIterators.forRange(0L, mLastPage));
    }

    /**
     * Delete the temporary file
     *
     * @throws IndexException
     */
    public void close() throws IndexException {
        // The file is cleared and then closed. The close runs even if the clear fails, and if both
        // fail, the close's exception is the one thrown.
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
     * Counts elements passed in, not pages written.
     */
    public long size() {
        return mAdded;
    }
}

/*
 * Buffers index elements in a 1 MiB off-heap buffer and flushes them through a native SST file
 * writer. Once enough elements reach one file, that file is imported into the key-value store and
 * a fresh file and writer replace it. Subclasses decide how an element is encoded through write
 * and putLong, and how a full buffer is handed to native code through flushBuffer. A writer is
 * used by calling add repeatedly, then finish or importFiles to import the last file, and finally
 * dispose to free the buffer, the native writer handle and the file on disk.
 */
package com.drasator.starrocks.index;

import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.drasator.starrocks.NativeKVStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class BaseSstIndexWriter<T> implements SstIndexWriter<T> {

    /**
     * Capacity of the element buffer: 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int BUFFER_SIZE = 1024 * 1024;
    /**
     * Elements in the memory buffer not yet flushed; flush resets it to zero.
     */
    protected int mCount;
    /**
     * Elements written to the current SST file since it was opened; reaching mSstChunkSize
     * triggers importChunk, which resets it to zero.
     */
    protected long mTotalCount;

    private final long mTxId;
    private String mSstFile;
    private final AtomicBoolean mDisposed = new AtomicBoolean(false);
    private final NativeDatabase mNativeDatabase;
    private final long mSstChunkSize;
    private final String mSstDirectory;
    protected final int mElementSize;
    private volatile boolean isWritten;
    private volatile boolean isFinished;
    private volatile boolean isCommitted;


    private final long mCfId;
    private long mSstFileWriterHandle;
    protected final long mIndexNativeAddress;
    private final SSTMemoryBuffer mMemoryBuffer;
    private final NativeKVStore mNativeKVStore;

    BaseSstIndexWriter(String theSstDirectory,
                   long theIndexNativeAddress,
                   int theElementSize,
                   Txn theTxn,
                   long theRocksDbAddress,
                   NativeDatabase theNativeDatabase,
                   long theSstChunkSize) throws IOException {
        this.mSstDirectory = theSstDirectory;
        this.mElementSize = theElementSize;
        this.mSstChunkSize = theSstChunkSize;
        // The transaction's begin timestamp is captured once and passed to every flushBuffer call.
        this.mTxId = theTxn.beginTimestamp();
        this.mMemoryBuffer = SSTMemoryBuffer.create(BUFFER_SIZE);
        this.mNativeDatabase = theNativeDatabase;
        this.mSstFile = createSstFile(theSstDirectory);
        this.mIndexNativeAddress = theIndexNativeAddress;
        this.mCfId = getCfHandler(theIndexNativeAddress);
        // The column-family handle from getCfHandler must exist before the native writer is
        // created, so these two assignments must keep this order.
        this.mSstFileWriterHandle = createSstFileWriter(mSstFile, mCfId, theNativeDatabase.getCompression());
        this.mNativeKVStore = new NativeKVStore(mCfId, theRocksDbAddress, theNativeDatabase.getStarrocksKernelAddress(), theNativeDatabase);
    }


    private String createSstFile(String theSstDirectory) throws IOException {
        // The nano time and thread id in the name make it unlikely that two writers share a file;
        // any stale file with the same name is deleted first.
        File aFile = new File(theSstDirectory, prefix() + "_index_sst_file_" + System.nanoTime() + "_" + this.mIndexNativeAddress + "_" + Thread.currentThread().getId() + ".sst");
        Files.deleteIfExists(aFile.toPath());
        return aFile.getAbsolutePath();
    }

    protected abstract String prefix();

    public int available() {
        return mMemoryBuffer.available();
    }

    protected native void flush(long bufferAddress, long writerHandle);

    @Override
    public void finish() {
        // Repeat calls return at once, so finish is safe to call more than once.
        if(isFinished) {
            return;
        }
        // If nothing was added since the last chunk import, the native finish is skipped for the
        // empty file.
        if(isWritten) {
            this.flush();
            this.finish0(mSstFileWriterHandle);
        }
        isFinished = true;
    }

    private native void finish0(long writerHandle);


    protected abstract long getCfHandler(long indexNativeAddress);

    private native void disposeSstFileWriterHandle(long nativeSstFileWriterHandle);

    private native long createSstFileWriter(String file, long cfHandle, byte compressionCode);


    @Override
    public void add(T theValue) {
        // The buffer is flushed before it overflows; for example, with a 32-byte element and 16
        // bytes left, the buffer is flushed first and then the element is written at its start.
        if (available() < mElementSize) {
            flush();
        }
        write(theValue);
        mCount++;
        mTotalCount++;
        isWritten = true;
        // For example, with a chunk size of 1000, the 1000th add since the last import closes and
        // imports the file.
        if(mTotalCount >= mSstChunkSize) {
            try {
                importChunk();
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    /**
     * The order matters: pending elements go to the writer, the file is finalized, and only then
     * imported. The handle is released before the file is deleted, and a new file and writer are
     * opened for later adds.
     */
    private void importChunk() throws IOException {
        this.flush();
        this.finish0(mSstFileWriterHandle);
        this.mNativeKVStore.importFiles(mSstFile);
        this.disposeSstFileWriterHandle(mSstFileWriterHandle);
        this.deleteSstFile();
        this.mSstFile = createSstFile(mSstDirectory);
        this.mSstFileWriterHandle = createSstFileWriter(mSstFile, mCfId, this.mNativeDatabase.getCompression());
        this.mTotalCount = 0;
        this.isWritten = false;
    }

    protected abstract void write(T theValue);

    @Override
    public void flush() {
        // An empty buffer is not sent to native code; after a flush, reset clears the count and
        // rewinds the buffer so later elements start at its beginning.
        if(mCount > 0) {
            flushBuffer(mMemoryBuffer, mSstFileWriterHandle, mTxId, mCount);
            reset();
        }
    }

    protected abstract void flushBuffer(SSTMemoryBuffer theBuffer, long theSstFileWriterHandle, long theTxId, int theCount);

    protected void putLong(long theLongValue) {
        mMemoryBuffer.putLong(theLongValue);
    }

    private void reset() {
        mCount = 0;
        mMemoryBuffer.reset();
    }


    @Override
    public void importFiles() {
        // isCommitted makes repeat calls no-ops; the current file is imported only if it holds
        // elements not already imported by importChunk.
        if(!isCommitted) {
            finish();
            try {
                if(isWritten) {
                    mNativeKVStore.importFiles(mSstFile);
                }
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
            isCommitted = true;
        }
    }

    @Override
    public void dispose() {
        // compareAndSet makes the release steps run once, even when dispose is called from several
        // threads.
        if(mDisposed.compareAndSet(false, true)) {
            mMemoryBuffer.dispose();
            disposeSstFileWriterHandle(mSstFileWriterHandle);
            deleteSstFile();
            this.mNativeKVStore.dispose();
        }
    }

    /**
     * A missing file is not an error; any other IOException is rethrown unchecked.
     */
    private void deleteSstFile() {
        try {
            Files.deleteIfExists(Paths.get(mSstFile));
        } catch (IOException theE) {
            throw new UncheckedIOException(theE);
        }
    }
}

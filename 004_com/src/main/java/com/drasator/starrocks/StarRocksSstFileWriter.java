/*
 * Collects records of a long key and a byte-array value in a native-backed buffer and passes them
 * to a native SST file writer, flushing the buffer whenever the next record will not fit. commit
 * flushes and imports the file into a store, at most once between adds; finish flushes and
 * completes the native file. dispose releases the buffer, then the writer handle, then deletes the
 * file from disk.
 */
package com.drasator.starrocks;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.util.Utilities;
import com.drasator.starrocks.sstbuffers.DirectSstBuffer;
import com.drasator.starrocks.sstbuffers.SstBuffer;
import com.drasator.starrocks.sstbuffers.UnsafeSstBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StarRocksSstFileWriter implements Disposable {

    static {
        StarrocksUtils.loadLibrary();
    }

    private boolean isCommitted = false;
    private final String mFilePath;
    private final SstBuffer mSstBuffer;
    private final long mSstFileWriterHandle;
    private native void finish0(long theSstFileWriterHandle);
    private native long createSstFileWriter(String theFilePath, long theCfHandle, byte compression);
    private native void addNextElement(long theSstFileWriterHandle, long theKeyValue, byte[] theValueSlice, int theSize);
    private native void disposeSstFileWriterHandle(long theSstFileWriterHandle);

    public StarRocksSstFileWriter(String theFilePath, long theCfHandle, int aBufferSize, byte compression) {
        mFilePath = theFilePath;
        mSstFileWriterHandle = createSstFileWriter(theFilePath, theCfHandle, compression);
        /* Create a buffer for the SST file writer.
         *
         * It is necessary to close the SST buffer before closing the SST file writer. The `SstBuffer`
         * constructor is called with the SST file writer handle to ensure that works properly.
         */
        mSstBuffer = UnsafeUtil.UNSAFE_AVAILABLE ?
                     new UnsafeSstBuffer(aBufferSize, mSstFileWriterHandle) :
                     new DirectSstBuffer(aBufferSize, mSstFileWriterHandle);
        Disposables.markCreated(this);
    }

    public void add(long theKey, byte[] theValue) {
        add(theKey, theValue, theValue.length);
    }

    public void add(long theKey, byte[] theValue, int theLength) {
        // Any new record clears the committed flag, so a later commit imports the file again.
        isCommitted = false;
        // 8 for the key
        // 4 for the segment size
        int aChunkSize = 8 + 4 + theLength;
        if (aChunkSize > mSstBuffer.capacity()) {
            // Flushing before the direct write keeps earlier buffered records ahead of this one in
            // the native writer.
            flush();
            addNextElement(mSstFileWriterHandle, theKey, theValue, theLength);
            return;
        }
        if (aChunkSize > mSstBuffer.available()) {
            flush();
        }
        mSstBuffer.write(theKey, theValue, theLength);
    }

    private void flush() {
        mSstBuffer.flush();
    }

    public void finish() {
        flush();
        finish0(mSstFileWriterHandle);
    }

    public void commit(NativeKVStore theStore) {
        if (!isCommitted) {
            flush();
            try {
                // A checked failure to import is rethrown, and the flag stays false so commit can
                // be retried.
                theStore.importFiles(mFilePath);
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
            isCommitted = true;
        }
    }

    @Override
    public void dispose() {
        Disposables.markReleased(this);
        mSstBuffer.dispose();
        disposeSstFileWriterHandle(mSstFileWriterHandle);
        try {
            // The file is removed whether or not it was committed; a delete failure surfaces as an
            // unchecked exception.
            Files.deleteIfExists(Paths.get(mFilePath));
        } catch (IOException theE) {
            throw new UncheckedIOException(theE);
        }
    }
}

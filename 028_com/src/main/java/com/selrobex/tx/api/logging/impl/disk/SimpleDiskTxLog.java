package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.Files2;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.nio.Channels2;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * <p>A disk-based implementation of the {@link com.selrobex.tx.api.logging.TxLog}, marshalling the data to disk between formatting log
 * records.</p>
 */
public final class SimpleDiskTxLog extends BaseDiskTxLog {

    /**
     * The format used to write log records.
     */
    private final LogFormat mLogFormat;

    private final boolean mPreserveOldLogOnRotation;

    private final ByteBuffer mBuffer;

    private final DiskTxLogDataOutput mOutput;

    /**
     * The channel to the log we are writing.
     */
    private FileChannel mChannel;

    private long mHeaderEndOffsetInFile;
    /**
     * Bytes already handed to the channel; adding the buffer position gives the logical end of the
     * last record.
     */
    private long mFileSize;

    private boolean mClosed = false;

    SimpleDiskTxLog(Path theFile, LogFormat theFormat, int theBufferSize, FileRotationStrategy theRotationStrategy,
                    boolean thePreserveOldLogOnRotation) throws IOException {
        super(theFile, theRotationStrategy);
        mPreserveOldLogOnRotation = thePreserveOldLogOnRotation;
        mLogFormat = theFormat;
        mBuffer = ByteBuffers.allocateDirect(theBufferSize, ByteOrder.LITTLE_ENDIAN);
        // The output calls doFlushBuffer whenever the buffer fills up.
        mOutput = new DiskTxLogDataOutput(mBuffer, this::doFlushBuffer);
    }

    /**
     * <p>Initialize the log for writing.</p>
     *
     * @throws java.io.IOException if there is an IO error
     */
    @Override
    public synchronized void init() throws IOException {
        mChannel = FileChannel.open(mLogFile, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        mActualFile = mLogFile;
        mOutput.beginLogEntry();
        LogFormats.writeHeader(mLogFormat.getHeader(), mOutput);
        mOutput.endLogEntry();
        doFlushBufferAndPersistFile();
        // The header is flushed and forced before any record, so the channel size is where it
        // ends.
        mHeaderEndOffsetInFile = mChannel.size();
        resetRecordOffsets();
        mInitialized = true;
    }

    private synchronized void resetRecordOffsets() {
        mFileSize = mHeaderEndOffsetInFile;
    }

    @Override
    public synchronized long getHeaderEndOffsetInFile() {
        return mHeaderEndOffsetInFile;
    }

    /**
     * <p>Write the contents of the specified record to the end of the log.</p>
     *
     * @param theRecord the record to format and append to the log
     * @throws java.io.IOException if there is an IO error
     */
    @Override
    public synchronized boolean append(final TxLogRecord theRecord) throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot append to closed log");
        }
        if (needsRotate()) {
            doFlushBufferAndPersistFile();
            rotate();
            // When the log rotates, the record is not written; false tells the caller so.
            return false;
        } else {
            mOutput.beginLogEntry();
            mLogFormat.writeTo(theRecord, mOutput);
            mOutput.endLogEntry();
            return true;
        }
    }

    @Override
    public long getLastRecordEndOffsetInFile() {
        // With 200 bytes flushed and 50 buffered, the last record ends at 250.
        return mFileSize + mBuffer.position();
    }

    /**
     * <p>Flush the contents of the log to disk.</p>
     *
     * @throws java.io.IOException if there is an IO error
     */
    @Override
    public synchronized void flush() throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot flush a closed log");
        }
        // Buffered records reach disk before any rotation.
        doFlushBufferAndPersistFile();
        if (needsRotate()) {
            rotate();
        }
    }

    @Override
    public synchronized void flushWithoutPersist() throws IOException {
        doFlushBuffer();
    }

    private synchronized void rotate() throws IOException {
        if (mPreserveOldLogOnRotation) {
            // The old file is closed and renamed; the log stays uninitialized until init runs
            // again.
            mChannel.close();
            Files2.rotate(mLogFile, mRotatedFile);
            mActualFile = mRotatedFile;
            mInitialized = false;
        } else {
            // Otherwise the same file is reused, keeping only the header.
            mChannel.truncate(mHeaderEndOffsetInFile);
            resetRecordOffsets();
        }
        setRotated();
    }

    private synchronized void doFlushBufferAndPersistFile() throws IOException {
        doFlushBuffer();
        mChannel.force(false);
    }

    private synchronized void doFlushBuffer() throws IOException {
        mBuffer.flip();
        // The size advances by everything in the buffer, because writeFully writes all of it.
        mFileSize += mBuffer.remaining();
        Channels2.writeFully(mChannel, mBuffer);
        mBuffer.clear();
    }

    /**
     * <p>Close the log.</p>
     *
     * @throws java.io.IOException if there is an IO error
     */
    @Override
    public synchronized void close() throws IOException {
        if (!mClosed) {
            if (mInitialized) {
                doFlushBufferAndPersistFile();
                AutoCloser.close(mChannel);
                mInitialized = false;
            }
            // The buffer is freed even if init never ran; a second close does nothing.
            AutoCloser.close(() -> ByteBuffers.freeDirectByteBuffer(mBuffer));
            mClosed = true;
        }
    }
}

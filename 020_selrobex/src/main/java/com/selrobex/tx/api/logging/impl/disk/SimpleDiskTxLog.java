/*
 * Buffers records through a block encoder into one file channel and reports the logical end offset
 * as bytes already written plus bytes still buffered. init writes the format header into a new
 * file, or reopens an existing file at its end. append encodes each record as one log entry, and
 * both append and flush consult the rotation strategy. A rotation either renames the file away,
 * leaving the log uninitialized until init runs again, or truncates it back to the header.
 */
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SimpleDiskTxLog extends BaseDiskTxLog {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleDiskTxLog.class);

    private final LogFormat mLogFormat;
    private final boolean mPreserveOldLogOnRotation;
    private final boolean mKeepRotatedBackupFiles;

    private final ByteBuffer mBuffer;

    private final DiskTxLogDataOutput mOutput;

    private FileChannel mChannel;

    private long mHeaderEndOffsetInFile;

    /**
     * Bytes handed to the channel so far, header included; doFlushBuffer adds to it before each
     * buffer write.
     */
    private long mFileSize;

    SimpleDiskTxLog(Path theFile, LogFormat theFormat, int theBufferSize, FileRotationStrategy theRotationStrategy,
                    boolean thePreserveOldLogOnRotation, boolean keepRotatedBackupFiles) {
        super(theFile, theRotationStrategy);
        mPreserveOldLogOnRotation = thePreserveOldLogOnRotation;
        mKeepRotatedBackupFiles = keepRotatedBackupFiles;
        mLogFormat = theFormat;
        // DiskTxLogDataOutput accepts only 20 to 65536 bytes, so any other buffer size fails here
        // with IllegalArgumentException; the output calls doFlushBuffer whenever it runs out of
        // room.
        mBuffer = ByteBuffers.allocateDirect(theBufferSize, ByteOrder.LITTLE_ENDIAN);
        mOutput = new DiskTxLogDataOutput(mBuffer, this::doFlushBuffer);
    }

    @Override
    public synchronized void init() throws IOException {

        if (!mInitialized) {
            // The records of an existing log file are kept (a database opened again goes on with
            // its log); only a new or empty file gets the header written.
            mChannel = FileChannel.open(mLogFile, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
            mActualFile = mLogFile;
            // The header is always encoded into the buffer first. An empty file gets it flushed
            // and forced, while a non-empty file only uses its encoded length.
            mOutput.beginLogEntry();
            LogFormats.writeHeader(mLogFormat.getHeader(), mOutput);
            mOutput.endLogEntry();
            if (mChannel.size() == 0) {
                doFlushBufferAndPersistFile();
                mHeaderEndOffsetInFile = mChannel.size();
                resetRecordOffsets();
            }
            else {
                // The file begins with the same header: its blocks end where the buffered ones do.
                mHeaderEndOffsetInFile = mBuffer.position();
                // Discarding the buffered header keeps it from being written a second time after
                // the existing records.
                mBuffer.clear();
                mFileSize = mChannel.size();
                // The channel was opened without APPEND, so positioning at the end makes new
                // blocks follow the existing records instead of overwriting them.
                mChannel.position(mFileSize);
            }
            mInitialized = true;
            mClosed = false;
        }
    }

    private synchronized void resetRecordOffsets() {
        mFileSize = mHeaderEndOffsetInFile;
    }

    @Override
    public synchronized long getHeaderEndOffsetInFile() {
        return mHeaderEndOffsetInFile;
    }

    @Override
    public synchronized boolean append(TxLogRecord theRecord) throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot append to closed log");
        }
        if (!mInitialized) {
            throw new IllegalStateException("Cannot append to uninitialized log");
        }

        // When a rotation happens, the record is not written and the call returns false, so it is
        // lost unless the caller appends it again. After a preserving rotation that needs init
        // first, since append throws on an uninitialized log.
        if (needsRotate()) {
            doFlushBufferAndPersistFile();
            rotate();
            return false;
        }
        else {
            mOutput.beginLogEntry();
            try {
                mLogFormat.writeTo(theRecord, mOutput);
            }
            finally {
                // This runs in finally so the block is closed even when writeTo throws; otherwise
                // the next beginLogEntry would fail because a block is still open.
                mOutput.endLogEntry();
            }

            return true;
        }
    }

    @Override
    public synchronized long getLastRecordEndOffsetInFile() {
        // Example: 1000 bytes already written and 40 bytes buffered give 1040.
        return mFileSize + mBuffer.position();
    }

    @Override
    public synchronized void flush() throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot flush a closed log");
        }
        if (!mInitialized) {
            throw new IllegalStateException("Cannot flush an uninitialized log");
        }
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
        LOGGER.info("Rotating the TX log file {}", mLogFile.toString());
        if (mPreserveOldLogOnRotation) {
            mInitialized = false;
            mChannel.close();
            mChannel = null;
            try {
                Files2.rotate(mLogFile, mRotatedFile, mKeepRotatedBackupFiles);
                mActualFile = mRotatedFile;
            }
            catch (Exception e) {
                LOGGER.error("Error rotating the TX log file {} - Offline then online database to reinitialize", mLogFile, e);
                throw new IOException("IO error while rotating tx log", e);
            }
        }
        else {
            // The buffer was just flushed, so cutting the file to the header and resetting
            // mFileSize brings the end offset back to the header end; truncate also pulls the
            // channel position back to the new size.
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
        if (mChannel == null) {
            throw new IllegalStateException("Cannot flush uninitialized log");
        }
        mBuffer.flip();
        mFileSize += mBuffer.remaining();
        Channels2.writeFully(mChannel, mBuffer);
        mBuffer.clear();
    }

    @Override
    public synchronized void close() throws IOException {
        if (!mClosed) {
            // An uninitialized log, such as one rotated with preservation, has no channel to
            // flush, so only the buffer is freed.
            if (mInitialized) {
                doFlushBufferAndPersistFile();
                AutoCloser.close(mChannel);
                mInitialized = false;
            }
            AutoCloser.close(() -> ByteBuffers.freeDirectByteBuffer(mBuffer));
            mClosed = true;
        }
    }
}

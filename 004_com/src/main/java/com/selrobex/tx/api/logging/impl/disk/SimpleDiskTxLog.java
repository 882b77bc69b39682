/*
 * Writes transaction log records into a direct little-endian buffer that is emptied into a file
 * channel, keeping a running count of bytes already written. init truncates the file and writes
 * the format header as the first entry. The header's end offset is where every rotation restarts.
 * append and flush check the base class's needsRotate. A rotation either moves the file aside and
 * starts a fresh one with a new header, or truncates back to the header end. The methods that
 * change state synchronize on the instance.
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

/**
 * A simple disk based transaction log
 *
 */
public final class SimpleDiskTxLog extends BaseDiskTxLog {

    private final LogFormat mLogFormat;

    private final boolean mPreserveOldLogOnRotation;

    private final ByteBuffer mBuffer;

    private final DiskTxLogDataOutput mOutput;

    private FileChannel mChannel;

    private long mHeaderEndOffsetInFile;

    private long mFileSize;

    private boolean mClosed = false;

    /**
     * The output is given doFlushBuffer as its flush callback. The buffer must exist before init
     * runs, because init writes the header through it.
     */
    SimpleDiskTxLog(Path theFile, LogFormat theFormat, int theBufferSize, FileRotationStrategy theRotationStrategy, boolean thePreserveOldLogOnRotation) throws IOException {
        super(theFile, theRotationStrategy);
        mPreserveOldLogOnRotation = thePreserveOldLogOnRotation;
        mLogFormat = theFormat;
        mBuffer = ByteBuffers.allocateDirect(theBufferSize, ByteOrder.LITTLE_ENDIAN);
        mOutput = new DiskTxLogDataOutput(mBuffer, this::doFlushBuffer);

        init();
    }

    private synchronized void init() throws IOException {
        mChannel = FileChannel.open(logFile, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        mOutput.beginLogEntry();

        LogFormats.writeHeader(mLogFormat.getHeader(), mOutput);

        mOutput.endLogEntry();

        doFlushBufferAndPersistFile();

        // Read after the header is written and forced, so records start at this offset.
        mHeaderEndOffsetInFile = mChannel.size();
        
        resetRecordOffsets();
    }
    
    private synchronized void resetRecordOffsets() {
        mFileSize = mHeaderEndOffsetInFile;
    }

    @Override
    public synchronized long getHeaderEndOffsetInFile() {
        return mHeaderEndOffsetInFile;
    }

    @Override
    public synchronized void append(TxLogRecord theRecord) throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot append to closed log");
        }

        // Rotation is checked before the record is written, so the new record lands in the file as
        // it stands after rotation.
        if (needsRotate()) {
            // Flush the buffer to get final log size and flush log to disk to ensure it was written
            doFlushBufferAndPersistFile();
            rotate();
        }

        mOutput.beginLogEntry();

        mLogFormat.writeTo(theRecord, mOutput);

        mOutput.endLogEntry();
    }

    @Override
    public long getLastRecordEndOffsetInFile() {
        // This method is not synchronized. It adds the bytes still buffered to the bytes already
        // written: a 40-byte header with 100 bytes buffered gives 140.
        return mFileSize + mBuffer.position();
    }

    @Override
    public synchronized void flush() throws IOException {
        if (mClosed) {
            throw new IllegalStateException("Cannot flush a closed log");
        }

        doFlushBufferAndPersistFile();

        // Rotation comes after the flush, so the data that triggered it is on disk before the file
        // is moved or truncated.
        if (needsRotate()) {
            rotate();
        }
    }

    @Override
    synchronized void flushWithoutPersist() throws IOException {        
        doFlushBuffer();
    }

    private synchronized void rotate() throws IOException {
        // The channel is closed before Files2.rotate moves the file. init then reopens logFile
        // with TRUNCATE_EXISTING and rewrites the header. The other branch keeps the header bytes
        // and drops the records after them.
        if (mPreserveOldLogOnRotation) {
            mChannel.close();
            Files2.rotate(logFile);

            init();
        } else {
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
        // Taken after flip, remaining equals the bytes written since the last clear. clear then
        // makes the whole buffer writable again.
        mFileSize += mBuffer.remaining();
        Channels2.writeFully(mChannel, mBuffer);
        mBuffer.clear();
    }

    @Override
    public synchronized void close() throws IOException {
        if (!mClosed) {
            // Flushing and forcing happen before mClosed is set, so a second close does nothing.
            // AutoCloser closes the channel and frees the direct buffer.
            doFlushBufferAndPersistFile();
            mClosed = true;
            AutoCloser.close(mChannel, () -> ByteBuffers.freeDirectByteBuffer(mBuffer));
        }
    }
}

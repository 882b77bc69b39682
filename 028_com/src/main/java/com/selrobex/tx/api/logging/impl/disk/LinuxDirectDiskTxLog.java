/*
 * Appends transaction log records to a file using Linux direct I/O, where every write must start
 * at a block-aligned offset, cover whole blocks and come from a block-aligned buffer. Records are
 * formatted into the aligned buffer through DiskTxLogDataOutput; when it fills, only its complete
 * blocks are written. A flush zero-pads the trailing partial block, writes it, and keeps that
 * partial block at the buffer start so the next write rewrites the same block from its aligned
 * offset. dataBytesInLogFile and repeatedBytesToWriteInBuffer together map buffer contents to file
 * offsets. init must run before append or flush, and close truncates away the padding of the last
 * block.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Maths;
import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.Files2;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

import javax.annotation.concurrent.GuardedBy;

public class LinuxDirectDiskTxLog extends BaseDiskTxLog {
    private final LogFormat logFormat;
    private final boolean preserveOldLogOnRotation;
    /**
     * Block size of the file system holding the log; every write offset and length is a multiple
     * of it.
     */
    private final int fsBlockSize;
    /**
     * Over-allocated by fsBlockSize - 1 bytes so an aligned slice of bufferSize fits inside; only
     * this original allocation can be freed.
     */
    private final ByteBuffer unalignedOriginalBufferForFreeing;
    private final ByteBuffer buffer;
    private final DiskTxLogDataOutput logOutput;

    private LinuxAlignedBuffersDirectFileIO directLogIO;
    /**
     * Logical end of the header, which is the point a non-preserving rotation truncates back to.
     */
    private long headerEndOffsetInFile;
    /**
     * Meaningful bytes in the file, not counting the zero padding written after the last partial
     * block.
     */
    private long dataBytesInLogFile;
    /**
     * Length of the partial last block already on disk and kept at the buffer start for rewriting;
     * it stays equal to dataBytesInLogFile % fsBlockSize.
     */
    private int repeatedBytesToWriteInBuffer;
    private boolean closed = false;

    LinuxDirectDiskTxLog(final Path logFile, final LogFormat logFormat, int bufferSize, FileRotationStrategy rotationStrategy,
                         boolean preserveOldLogOnRotation) throws IOException {
        super(logFile, rotationStrategy);
        this.logFormat = logFormat;
        this.preserveOldLogOnRotation = preserveOldLogOnRotation;
        fsBlockSize = LinuxNativeIoLibrary.getFsBlockSize(mLogFile.getParent().toString());
        // With 4096-byte blocks, a request of 10000 becomes 12288 and a request of 100 becomes
        // 8192, so at least two blocks always fit.
        bufferSize = Math.max(Maths.roundUp(bufferSize, fsBlockSize), 2 * fsBlockSize);
        unalignedOriginalBufferForFreeing = ByteBuffers.allocateDirect(bufferSize + fsBlockSize - 1, ByteOrder.LITTLE_ENDIAN);
        buffer = ByteBuffers.makeAddressAlignedSlice(unalignedOriginalBufferForFreeing, bufferSize, fsBlockSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // called by the output when the buffer fills up; only whole blocks are written out
        logOutput = new DiskTxLogDataOutput(buffer, () -> {
            // Bytes that only repeat the partial block already on disk do not count as data, so a
            // full buffer holding nothing else is an error.
            if (!haveDataToFlush()) {
                throw new IllegalStateException("Should have some data to flush");
            }
            doFlushSomeFullBlocksOfData();
        });
    }

    @Override
    public synchronized void init() throws IOException {
        directLogIO = new LinuxAlignedBuffersDirectFileIO(mLogFile, EnumSet.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING));
        mActualFile = mLogFile;
        resetBufferToHeader();
        // The header is written as a zero-padded block and forced to disk before any record is
        // accepted.
        doFlushAllData();
        directLogIO.force(false);
        // This is the header's logical length, not its padded size on disk.
        headerEndOffsetInFile = getLastRecordEndOffsetInFile();
        mInitialized = true;
    }

    /**
     * Empties the buffer and puts the log header at its start, where the first block written to the file begins.
     */
    private void resetBufferToHeader() throws IOException {
        resetBufferAndWatermarks();
        logOutput.beginLogEntry();
        LogFormats.writeHeader(logFormat.getHeader(), logOutput);
        logOutput.endLogEntry();
    }

    private void resetBufferAndWatermarks() {
        dataBytesInLogFile = 0;
        buffer.clear();
        repeatedBytesToWriteInBuffer = 0;
    }

    @Override
    public synchronized long getHeaderEndOffsetInFile() {
        return headerEndOffsetInFile;
    }

    @Override
    public synchronized boolean append(final TxLogRecord theRecord) throws IOException {
        if (closed) {
            throw new IllegalStateException("Cannot append to closed log");
        }
        // When rotation is due, the record is not written and false is returned.
        if (needsRotate()) {
            if (haveDataToFlush()) {
                doFlushAllData();
            }
            persistAndRotate();
            return false;
        } else {
            logOutput.beginLogEntry();
            logFormat.writeTo(theRecord, logOutput);
            logOutput.endLogEntry();
            return true;
        }
    }

    @Override
    public synchronized long getLastRecordEndOffsetInFile() {
        // Repeated bytes are already counted in dataBytesInLogFile. For example, 5000 file bytes
        // with 4096-byte blocks gives 904 repeated bytes, so a position of 1004 means the end is
        // at 5100.
        return dataBytesInLogFile - repeatedBytesToWriteInBuffer + buffer.position();
    }

    private boolean haveDataToFlush() {
        return buffer.position() > repeatedBytesToWriteInBuffer;
    }

    private boolean needToTruncateLogFile() {
        boolean needToTruncate = repeatedBytesToWriteInBuffer > 0;
        // A partial last block on disk exists exactly when the file's data length is not
        // block-aligned.
        assert needToTruncate == (dataBytesInLogFile % fsBlockSize != 0);
        return needToTruncate;
    }

    @Override
    public synchronized void flush() throws IOException {
        if (closed) {
            throw new IllegalStateException("Cannot flush a closed log");
        }
        // needsRotate is read before flushing, so the flush itself cannot change the decision.
        boolean needToRotate = needsRotate();
        boolean flushedSomething;
        if (haveDataToFlush()) {
            doFlushAllData();
            flushedSomething = true;
        } else {
            flushedSomething = false;
        }
        if (needToRotate) {
            persistAndRotate();
        } else if (flushedSomething) {
            // persistAndRotate does its own force, so forcing here happens only when new data was
            // written and no rotation follows.
            directLogIO.force(false);
        }
    }

    @Override
    public synchronized void flushWithoutPersist() throws IOException {
        if (haveDataToFlush()) {
            doFlushAllData();
        }
    }

    @GuardedBy("this")
    private void persistAndRotate() throws IOException {
        if (preserveOldLogOnRotation) {
            // Truncating drops the zero padding, so the rotated file ends exactly at its last
            // record.
            if (needToTruncateLogFile()) {
                directLogIO.truncate(dataBytesInLogFile);
            }
            directLogIO.force(false);
            directLogIO.close();
            Files2.rotate(mLogFile, mRotatedFile);
            mActualFile = mRotatedFile;
            mInitialized = false;
        } else if (dataBytesInLogFile > 0) {
            // The header is already on disk, so only records are removed.
            directLogIO.truncate(headerEndOffsetInFile);
            directLogIO.force(false);
            // the header goes back into the buffer so later block writes from offset 0 keep it intact
            resetBufferToHeader();
        }
        setRotated();
    }

    @GuardedBy("this")
    private void doFlushAllData() throws IOException {
        // Read the logical end before flip and padding change the buffer's position and limit.
        long dataBytesInLogFileAfterThisFlush = getLastRecordEndOffsetInFile();
        buffer.flip();
        int bufferLimit = buffer.limit();
        // For example, a limit of 9000 with 4096-byte blocks rounds up to 12288, and bytes 9000 to
        // 12287 are zeroed.
        int fullBlocksLimit = Maths.roundUp(bufferLimit, fsBlockSize);
        buffer.limit(fullBlocksLimit);
        zeroOutBuffer(bufferLimit, fullBlocksLimit);
        // The repeated bytes begin on a block boundary, so this offset is aligned.
        long logFileWritePosition = dataBytesInLogFile - repeatedBytesToWriteInBuffer;
        writeBufferFully(logFileWritePosition);
        if (bufferLimit != fullBlocksLimit) {
            compactLastWrittenBlockOfBuffer(bufferLimit, fullBlocksLimit);
        } else {
            buffer.clear();
            repeatedBytesToWriteInBuffer = 0;
        }
        dataBytesInLogFile = dataBytesInLogFileAfterThisFlush;
    }

    private void zeroOutBuffer(int beginOffset, int endOffset) {
        for (int i = beginOffset; i < endOffset; i++) {
            buffer.put(i, (byte) 0);
        }
    }

    @GuardedBy("this")
    private void writeBufferFully(long logFileWritePosition) throws IOException {
        while (buffer.remaining() > 0) {
            int written = directLogIO.write(buffer, logFileWritePosition);
            // Direct I/O transfers whole blocks, so a zero or partial count is treated as an I/O
            // error.
            if (written == 0 || written % fsBlockSize != 0) {
                throw new IOException("Unexpected number of written bytes: " + written);
            }
            logFileWritePosition += written;
        }
    }

    @GuardedBy("this")
    private void compactLastWrittenBlockOfBuffer(int bufferLimit, int fullBlocksLimit) {
        // Continuing the example with a limit of 9000, bytes 8192 to 8999 move to the buffer
        // start, leaving position 808.
        if (fullBlocksLimit > fsBlockSize) {
            buffer.position(fullBlocksLimit - fsBlockSize);
            buffer.limit(bufferLimit);
            buffer.compact();
        } else {
            // When the whole buffer was a single partial block (for example, a limit of 300), the
            // data stays in place and position becomes 300.
            buffer.clear().position(bufferLimit);
        }
        repeatedBytesToWriteInBuffer = buffer.position();
        assert repeatedBytesToWriteInBuffer == bufferLimit % fsBlockSize;
    }

    /**
     * Invoked through logOutput when the buffer is full; any trailing partial block stays in the
     * buffer unwritten.
     */
    private synchronized void doFlushSomeFullBlocksOfData() throws IOException {
        int position = buffer.position();
        if (position < fsBlockSize) {
            throw new IllegalStateException("Expected at least one block to be full, bytes in the buffer: " + position);
        }
        // For example, position 9000 with 4096-byte blocks writes 8192 bytes and leaves 808.
        int fullBlocksPosition = (position / fsBlockSize) * fsBlockSize;
        buffer.clear().limit(fullBlocksPosition);
        // This offset is block-aligned because any repeated partial block was at the buffer start
        // and is rewritten inside these full blocks.
        long logFileWritePosition = dataBytesInLogFile - repeatedBytesToWriteInBuffer;
        int written = directLogIO.write(buffer, logFileWritePosition);
        if (written == 0 || written % fsBlockSize != 0) {
            throw new IOException("Unexpected number of written bytes: " + written);
        }
        buffer.limit(position);
        buffer.compact();
        // The file now ends on a block boundary with no padding, so nothing needs repeating.
        dataBytesInLogFile = logFileWritePosition + written;
        repeatedBytesToWriteInBuffer = 0;
    }

    @Override
    public synchronized void close() throws IOException {
        if (!closed) {
            try {
                if (mInitialized) {
                    try {
                        if (haveDataToFlush()) {
                            doFlushAllData();
                        }
                        // This removes the zero padding that doFlushAllData appended after the
                        // last record.
                        if (needToTruncateLogFile()) {
                            directLogIO.truncate(dataBytesInLogFile);
                        }
                        directLogIO.force(false);
                    } finally {
                        // The channel is closed and mInitialized cleared even if flushing,
                        // truncating or forcing throws.
                        AutoCloser.close(directLogIO);
                        mInitialized = false;
                    }
                }
            } finally {
                // Free the original allocation, not the aligned slice; this happens even if init
                // never ran or the final flush failed.
                AutoCloser.close(() -> ByteBuffers.freeDirectByteBuffer(unalignedOriginalBufferForFreeing));
                closed = true;
            }
        }
    }
}

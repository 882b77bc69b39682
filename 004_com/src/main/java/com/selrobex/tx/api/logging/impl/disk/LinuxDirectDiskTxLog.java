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

/**
 * A Direct I/O implementation of a disk transaction log using Linux-specific I/O
 */
public class LinuxDirectDiskTxLog extends BaseDiskTxLog {

	private final LogFormat logFormat;

	private final boolean preserveOldLogOnRotation;

	/**
	 * Filesystem block size in the filesystem the log is written to
	 */
	private final int fsBlockSize;

	/**
	 * Kept only so the whole native allocation can be freed in close(); freeing must use this
	 * buffer, not the aligned slice.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private final ByteBuffer unalignedOriginalBufferForFreeing;

	/**
	 * Points to block-aligned in the memory portion of <code>unalignedOriginalBufferForFreeing</code>
	 */
	private final ByteBuffer buffer;

	private final DiskTxLogDataOutput logOutput;

	@GuardedBy("this")
	private LinuxAlignedBuffersDirectFileIO directLogIO;

	/**
	 * Offset in the current log file that the current buffer is associated with
	 */
	@GuardedBy("this")
	private long dataBytesInLogFile;

	/**
	 * Number of bytes since the beginning of {@link #buffer} that need to be written to the log file again if buffer
	 * is flushed. It is expected to be less than {@link #fsBlockSize}, otherwise it would have been flushed automatically.
	 *
	 * <p>Maintaining it so that after switching a full block write to a partial block write we don't accidentally write
	 * at an offset in the log file that we have already written at a full block write
	 */
	@GuardedBy("this")
	private int repeatedBytesToWriteInBuffer;

	@GuardedBy("this")
	private long headerEndOffsetInFile;

	@GuardedBy("this")
	private boolean closed = false;

	LinuxDirectDiskTxLog(final Path logFile,
	                     final LogFormat format,
	                     final int bufferSize,
	                     final FileRotationStrategy rotationStrategy,
	                     final boolean preserveOldLogOnRotation) throws IOException {
		super(logFile, rotationStrategy);
		this.logFormat = format;
		this.preserveOldLogOnRotation = preserveOldLogOnRotation;
		this.fsBlockSize = LinuxNativeIoLibrary.getFsBlockSize(this.logFile.getParent().toString());
		// Rounded up to whole blocks, with at least two blocks. With 4096-byte blocks, 10000 gives
		// 12288 and 100 gives 8192.
		final int alignedBufferSize = Math.max(Maths.roundUp(bufferSize, this.fsBlockSize), this.fsBlockSize * 2);

		// The extra fsBlockSize - 1 bytes guarantee that an aligned slice of alignedBufferSize
		// fits wherever the allocation starts.
		this.unalignedOriginalBufferForFreeing = ByteBuffers.allocateDirect(alignedBufferSize + this.fsBlockSize - 1, ByteOrder.LITTLE_ENDIAN);

		this.buffer = ByteBuffers.makeAddressAlignedSlice(this.unalignedOriginalBufferForFreeing, alignedBufferSize, this.fsBlockSize);
		this.buffer.order(ByteOrder.LITTLE_ENDIAN);

		// Called when the buffer fills mid-entry. Only whole blocks are written, and the tail
		// stays buffered.
		this.logOutput = new DiskTxLogDataOutput(
				this.buffer,
				() -> {
					if (!haveDataToFlush()) {
						throw new IllegalStateException("Should have some data to flush");
					}
					doFlushSomeFullBlocksOfData();
				}
		);

		this.init();
	}

	private synchronized void init() throws IOException {
		// Every init starts an empty file, so the header below is always at offset 0.
		this.directLogIO = new LinuxAlignedBuffersDirectFileIO(this.logFile, EnumSet.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING));

		this.resetBufferAndWatermarks();

		this.logOutput.beginLogEntry();
		LogFormats.writeHeader(this.logFormat.getHeader(), this.logOutput);
		this.logOutput.endLogEntry();

		// The header is written and forced before any record, so even an empty log holds a durable
		// header.
		this.doFlushAllData();
		this.directLogIO.force(false);

		// After the full flush this equals the unpadded header length, not the padded file size.
		this.headerEndOffsetInFile = getLastRecordEndOffsetInFile();
	}

	private void resetBufferAndWatermarks() {
		this.dataBytesInLogFile = 0L;
		this.buffer.clear();
		this.repeatedBytesToWriteInBuffer = 0;
	}

	@Override
	public synchronized long getHeaderEndOffsetInFile() {
		return this.headerEndOffsetInFile;
	}

	@Override
	public synchronized void append(final TxLogRecord theRecord) throws IOException {
		if (this.closed) {
			throw new IllegalStateException("Cannot append to closed log");
		}

		if (this.needsRotate()) {
			// theRecord won't fit into the current log under the rotation strategy, so if there is something
			// lingering in the buffer, flush it to the old log file
			if (this.haveDataToFlush()) {
				doFlushAllData();
			}
			persistAndRotate();
		}

		this.logOutput.beginLogEntry();
		this.logFormat.writeTo(theRecord, this.logOutput);
		this.logOutput.endLogEntry();
	}

	@GuardedBy("this")
	@Override
	public long getLastRecordEndOffsetInFile() {
		// we may have data to flush, original offset we've tried to write at
		return this.dataBytesInLogFile - this.repeatedBytesToWriteInBuffer + this.buffer.position();
	}

	@GuardedBy("this")
	private boolean haveDataToFlush() {
		// Repeated bytes, if any, would not have been modified since the previous write
		return this.buffer.position() > this.repeatedBytesToWriteInBuffer;
	}

	@GuardedBy("this")
	private boolean needToTruncateLogFile() {
		final boolean needToTruncate = this.repeatedBytesToWriteInBuffer > 0;
		// The on-disk file is padded to a block boundary. A partial last block means the logical
		// end lies before the physical end.
		assert needToTruncate == (this.dataBytesInLogFile % this.fsBlockSize != 0);
		return needToTruncate;
	}

	@Override
	public synchronized void flush() throws IOException {
		if (this.closed) {
			throw new IllegalStateException("Cannot flush a closed log");
		}
		final boolean needToRotate = needsRotate();
		boolean flushedSomething;
		if (haveDataToFlush()) {
			doFlushAllData();
			flushedSomething = true;
		}
		else {
			flushedSomething = false;
		}

		if (needToRotate) {
			// persistAndRotate() already calls force(), no need to do it second time
			persistAndRotate();
		}
		else if (flushedSomething) {
			this.directLogIO.force(false);
		}
	}

	@Override
	synchronized void flushWithoutPersist() throws IOException {
		if (haveDataToFlush()) {
			doFlushAllData();
		}
	}

	@GuardedBy("this")
	private void persistAndRotate() throws IOException {
		// The padding is cut off and the file forced and closed before it is rotated away. init()
		// then creates a fresh file with its own header.
		if (this.preserveOldLogOnRotation) {
			if (this.needToTruncateLogFile()) {
				this.directLogIO.truncate(this.dataBytesInLogFile);
			}
			this.directLogIO.force(false);
			this.directLogIO.close();

			Files2.rotate(this.logFile);

			this.init();
		}
		else if (this.dataBytesInLogFile > 0) {
			// truncate the file back to just the header instead of deleting it and re-initializing
			this.directLogIO.truncate(this.headerEndOffsetInFile);
			this.directLogIO.force(false);
			this.resetBufferAndWatermarks();
			// the header goes back into the buffer so later block writes from offset 0 keep it intact
			this.logOutput.beginLogEntry();
			LogFormats.writeHeader(this.logFormat.getHeader(), this.logOutput);
			this.logOutput.endLogEntry();
		}

		this.setRotated();
	}

	/**
	 * Flush all data from {@link #buffer}, unlike {@link #doFlushSomeFullBlocksOfData()}, which flushes only
	 * full blocks, assuming that at least one block is available.
	 */
	@GuardedBy("this")
	private void doFlushAllData() throws IOException {
		// remember original position before moving it to flip()
		final long dataBytesInLogFileAfterThisFlush = getLastRecordEndOffsetInFile();

		// Every write starts at a block boundary and covers whole blocks, as direct I/O requires.
		this.buffer.flip();
		// the number of bytes we normally would have written
		final int bufferLimit = this.buffer.limit();

		// this is what we are actually going to write
		final int fullBlocksLimit = Maths.roundUp(bufferLimit, this.fsBlockSize);
		this.buffer.limit(fullBlocksLimit);

		// zero out the padding up to the block boundary
		zeroOutBuffer(bufferLimit, fullBlocksLimit);

		long logFileWritePosition = this.dataBytesInLogFile - this.repeatedBytesToWriteInBuffer;
		writeBufferFully(logFileWritePosition);

		// With 4096-byte blocks and a limit of 5000, 8192 bytes are written. The 904 bytes of the
		// last block move to the front and are rewritten at the same offset next time.
		if (bufferLimit != fullBlocksLimit) {
			compactLastWrittenBlockOfBuffer(bufferLimit, fullBlocksLimit);
		}
		else {
			// data ends on a block boundary, nothing needs to be written again
			this.buffer.clear();
			this.repeatedBytesToWriteInBuffer = 0;
		}

		// This is the logical end, excluding the zero padding written to disk.
		this.dataBytesInLogFile = dataBytesInLogFileAfterThisFlush;
	}

	private void zeroOutBuffer(final int beginOffset, final int endOffset) {
		for (int i = beginOffset; i < endOffset; i++) {
			this.buffer.put(i, (byte) 0);
		}
	}

	@GuardedBy("this")
	private void writeBufferFully(long logFileWritePosition) throws IOException {
		while (this.buffer.remaining() > 0) {
			final int written = this.directLogIO.write(this.buffer, logFileWritePosition);
			// A zero or non-block-multiple count would break the block alignment of the next write
			// position, so it is treated as an error.
			if (written == 0 || (written % this.fsBlockSize != 0)) {
				throw new IOException("Unexpected number of written bytes: " + written);
			}
			logFileWritePosition += written;
		}
	}

	@GuardedBy("this")
	private void compactLastWrittenBlockOfBuffer(final int originalLimit, final int fullBlocksLimit) {
		// When only one block was written, the partial block already sits at the buffer start.
		// Clearing and repositioning avoids a compact.
		if (fullBlocksLimit > this.fsBlockSize) {
			this.buffer.position(fullBlocksLimit - this.fsBlockSize);
			this.buffer.limit(originalLimit);
			this.buffer.compact();
		}
		else {
			this.buffer.clear().position(originalLimit);
		}
		this.repeatedBytesToWriteInBuffer = this.buffer.position();
		assert this.repeatedBytesToWriteInBuffer == originalLimit % this.fsBlockSize;
	}

	private synchronized void doFlushSomeFullBlocksOfData() throws IOException {
		// must check that we have at least one full block first
		final int position = this.buffer.position();
		if (position < this.fsBlockSize) {
			throw new IllegalStateException("Expected at least one block to be full, bytes in the buffer: " + position);
		}

		// [0; fullBlocksPosition) is the area of buffer containing at least one full filesystem block
		final int fullBlocksPosition = position / this.fsBlockSize * this.fsBlockSize;
		// With position 9000 and 4096-byte blocks, only [0, 8192) is written and 808 bytes remain.
		this.buffer.clear().limit(fullBlocksPosition);

		final long logFileWritePosition = this.dataBytesInLogFile - this.repeatedBytesToWriteInBuffer;
		final int written = this.directLogIO.write(this.buffer, logFileWritePosition);
		if ((written == 0) || (written % this.fsBlockSize != 0)) {
			throw new IOException("Unexpected number of written bytes: " + written);
		}

		// compact keeps whatever the single write left unwritten, so a short, block-multiple write
		// loses no data.
		this.buffer.limit(position);
		this.buffer.compact();

		this.dataBytesInLogFile = logFileWritePosition + written;
		// Any repeated bytes were part of the full blocks just written, so none remain.
		this.repeatedBytesToWriteInBuffer = 0;
	}

	@Override
	public synchronized void close() throws IOException {
		if (!this.closed) {
			if (this.haveDataToFlush()) {
				this.doFlushAllData();
			}
			// The padding of the final partial block is cut off so the file ends exactly at the
			// last record.
			if (this.needToTruncateLogFile()) {
				this.directLogIO.truncate(this.dataBytesInLogFile);
			}
			this.directLogIO.force(false);
			this.closed = true;

			// The native buffer is freed only after the file I/O object is closed.
			AutoCloser.close(this.directLogIO,
			                 () -> ByteBuffers.freeDirectByteBuffer(unalignedOriginalBufferForFreeing));
		}
	}
}

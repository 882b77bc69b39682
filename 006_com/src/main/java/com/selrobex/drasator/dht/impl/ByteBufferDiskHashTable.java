/*
 * Supplies and manages the ByteBuffers behind ByteBufferCompactPage pages. With the MMAP page
 * type, each page gets a pageSize region of a SegmentedFile over either the main file or the
 * overflow file, chosen by the page's overflow flag. read and write then do nothing, and flush and
 * close act on those files. Otherwise each page owns a direct buffer, and read and write use
 * positional channel I/O at the given file position. dispose frees a page's buffer only in that
 * non-mapped mode.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.io.SegmentedFile;
import com.selrobex.common.io.SegmentedFileBuilder;

import io.netty.util.internal.PlatformDependent;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

class ByteBufferDiskHashTable extends PagedDiskHashTable {

	/**
	 * Non-null only in MMAP mode, and every method branches on it to choose between mapped and
	 * direct-buffer behaviour.
	 */
	private SegmentedFile buffers;
	private SegmentedFile overflowBuffers;

	ByteBufferDiskHashTable(PagedDiskHashTableBuilder builder) throws IOException {
		super(builder);
		if (builder.pageType == PagedDiskHashTableBuilder.PageType.MMAP) {
			buffers = SegmentedFileBuilder.newBuilder().file(file.getChannel()).build();
			overflowBuffers = SegmentedFileBuilder.newBuilder().file(overflowFile.getChannel()).build();
		}
	}

	ByteBuffer init(AbstractHashPage page) throws IOException  {
		if (buffers != null) {
			return reset(page);
		} else {
			return ByteBuffer.allocateDirect(pageSize);
		}
	}

	ByteBuffer reset(AbstractHashPage page) throws IOException {
		if (buffers != null) {
			long offset = filePosition(page);
			boolean isOverflow = page.isOverflow();
			SegmentedFile segmentedFile =  isOverflow ? overflowBuffers :buffers;
			// The returned region is the page's bytes in the file, so changes go to the mapping
			// without any write call.
			ByteBuffer buffer = segmentedFile.getBuffer(offset, pageSize);
			assert buffer.limit() == pageSize : buffer.limit() + " " + pageSize;
			return buffer;
		} else {
			ByteBuffer buffer = ((ByteBufferCompactPage)page).data;
			buffer.clear();
			return buffer;
		}
	}

	void read(RandomAccessFile file, long pos, ByteBuffer buffer) throws IOException {
		if (buffers == null) {
			file.getChannel().read(buffer, pos);
			// clear resets the position to 0 and the limit to capacity, so the page can parse the
			// header right after the read.
			buffer.clear();
		}
	}

	void write(RandomAccessFile file, long pos, ByteBuffer buffer) throws IOException {
		if (buffers == null) {
			// flip limits the write to the bytes before the position the page left, and clear
			// makes the buffer ready again afterwards.
			buffer.flip();
			file.getChannel().write(buffer, pos);
			buffer.clear();
		}
	}

	void dispose(ByteBuffer buffer) {
		if (buffers == null) {
			PlatformDependent.freeDirectBuffer(buffer);
		}
	}

	@Override
	void logStats() {
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		super.logStats();
		if (buffers != null) {
			LOGGER.debug("Buffers: {} Overflow buffers: {}", buffers.debugString(), overflowBuffers.debugString());
		}
	}

	@Override
	public synchronized void flush() throws IOException {
		if (buffers != null) {
			buffers.flush();
			overflowBuffers.flush();
		}
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			super.close();
			if (buffers != null) {
				buffers.close();
				overflowBuffers.close();
			}
		}
		finally {
			// The fields are cleared even if closing the superclass or a segmented file throws.
			buffers = null;
			overflowBuffers = null;
		}
	}
}

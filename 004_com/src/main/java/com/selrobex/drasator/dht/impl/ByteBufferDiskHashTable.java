/*
 * Keeps hash pages in ByteBuffers, either as windows onto memory-mapped primary and overflow files
 * or as separate direct buffers. The MMAP page type settles this once in the constructor, and
 * every other method branches on isMapped. Pages call init and reset to get their buffer and
 * dispose to release it.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.io.SegmentedFile;
import com.selrobex.common.io.SegmentedFileBuilder;

import io.netty.util.internal.PlatformDependent;

import java.io.IOException;
import java.nio.ByteBuffer;

class ByteBufferDiskHashTable extends PagedDiskHashTable {

	private SegmentedFile mappedBuffers;
	private SegmentedFile mappedOverflowBuffers;



	ByteBufferDiskHashTable(PagedDiskHashTableBuilder builder) throws IOException {
		super(builder);

		// For any other page type both segmented files stay null, which is what isMapped tests.
		if (builder.pageType == PagedDiskHashTableBuilder.PageType.MMAP) {
			mappedBuffers = SegmentedFileBuilder.newBuilder().file(file.getChannel()).build();
			mappedOverflowBuffers = SegmentedFileBuilder.newBuilder().file(overflowFile.getChannel()).build();
		}
	}

	boolean isMapped() {
		return mappedBuffers != null;
	}

	ByteBuffer init(AbstractHashPage page) throws IOException {
		if (isMapped()) {
			return reset(page);
		}

		return ByteBuffer.allocateDirect(pageSize);
	}

	ByteBuffer reset(HashPage page) throws IOException {
		if (isMapped()) {
			// Overflow pages live in their own file, so the offset is looked up in the file that
			// matches the page kind.
			long offset = filePosition(page.address());

			boolean isOverflow = page.isOverflow();

			SegmentedFile file = isOverflow ? mappedOverflowBuffers : mappedBuffers;

			ByteBuffer buffer = file.getBuffer(offset, pageSize);

			assert buffer.limit() == pageSize : buffer.limit() + " " + pageSize;

			return buffer;
		}

		// An unmapped page keeps its own buffer; clear resets position and limit but leaves the
		// bytes in place.
		ByteBuffer buf = ((ByteBufferCompactPage) page).data;

		buf.clear();

		return buf;
	}

	/**
	 * Mapped buffers are views of the file, so only unmapped direct buffers are freed.
	 */
	void dispose(ByteBuffer buffer) {
		if (!isMapped()) {
			PlatformDependent.freeDirectBuffer(buffer);
		}
	}

	@Override
	void logStats() {
		if (!LOGGER.isDebugEnabled()) {
			return;
		}

		super.logStats();

		if (isMapped()) {
			LOGGER.debug("Buffers: {} Overflow mappedBuffers: {}", mappedBuffers.debugString(), mappedOverflowBuffers.debugString());
		}
	}

	@Override
	public synchronized void flush() throws IOException {
		if (isMapped()) {
			mappedBuffers.flush();
			mappedOverflowBuffers.flush();
		}
	}

	@Override
	public synchronized void close() throws IOException {
		try {
			super.close();

			if (isMapped()) {
				mappedBuffers.close();
				mappedOverflowBuffers.close();

			}
		}
		finally {
			// The fields are nulled in finally so that isMapped reports false after close, even
			// when closing failed.
			mappedBuffers = null;
			mappedOverflowBuffers = null;
		}
	}
}

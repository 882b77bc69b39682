package com.selrobex.drasator.dht.impl;

import com.selrobex.common.memory.buffer.LongByteBuffer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
* The Class OffHeapDiskHashTable.
*/
class OffHeapDiskHashTable extends PagedDiskHashTable {

	/** The byte buffers. */
	private final ThreadLocal<ByteBuffer> byteBuffers = new ThreadLocal<ByteBuffer>() {
		@Override
		protected ByteBuffer initialValue() {
			return ByteBuffer.allocate(pageSize);
		}
	};

	/**
	 * Instantiates a new off heap disk hash table.
	 *
	 * @param builder
	 *            the builder
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	OffHeapDiskHashTable(final PagedDiskHashTableBuilder builder) throws IOException {
		super(builder);
	}

	/**
	 * Read.
	 *
	 * @param f
	 *            the f
	 * @param pos
	 *            the pos
	 * @param buf
	 *            the buf
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void read(final RandomAccessFile f, final long pos, final LongByteBuffer buf) throws IOException {
		final ByteBuffer byteBuffer = byteBuffers.get();
		byteBuffer.clear();
		f.getChannel().read(byteBuffer, pos);
		buf.clear();
		// read() moves only the position, never the limit, so a full pageSize bytes are copied
		// even if the channel returned fewer.
		buf.writeBytes(byteBuffer.array(), 0, byteBuffer.limit());
	}

	/**
	 * Write.
	 *
	 * @param f
	 *            the f
	 * @param pos
	 *            the pos
	 * @param buf
	 *            the buf
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	void write(final RandomAccessFile f, final long pos, final LongByteBuffer buf) throws IOException {
		// Writes only up to the writer index, not the whole page.
		final int limit = (int)buf.writerIndex();
		final ByteBuffer byteBuffer = byteBuffers.get();
		buf.getBytes(0, byteBuffer.array(), 0, limit);
		byteBuffer.position(0).limit(limit);
		f.getChannel().write(byteBuffer, pos);
	}
}

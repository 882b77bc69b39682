/*
 * Serves page reads from a read-only memory map of the file, copying each page into a buffer
 * supplied by the delegate. Negative addresses and all buffer allocation go to the delegate, and
 * writes are rejected. The map window and its bounds are shared state, guarded by synchronizing
 * the single-address read.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.common.io.MMapUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Read-only page IO. Each mapping window covers at most Integer.MAX_VALUE bytes and is remapped
 * when a page lies outside it.
 */
class MMapHashPageIO implements HashPageIO {

	private final HashPageIO delegate;
	private final FileChannel channel;
	private final int pageSize;
	private final long fileLength;

	private long mapStart = 0L;
	private long mapEnd = 0L;
	private MappedByteBuffer mmap;

	MMapHashPageIO(HashPageIO delegate, FileChannel channel, int pageSize, long fileLength) {
		this.delegate = delegate;
		this.channel = channel;
		this.pageSize = pageSize;
		this.fileLength = fileLength;
	}

	@Override
	public synchronized ByteBuffer read(int address) throws IOException {
		if(address < 0) {
			return delegate.read(address);
		}

		// Page n starts at (n + 1) * pageSize, so the first pageSize bytes are never read here;
		// e.g. address 2 with 4096-byte pages reads from byte 12288.
		long filePos = (long) (address + 1) * pageSize;
		if(filePos < mapStart || filePos + pageSize > mapEnd) {
			if (mmap != null) {
				MMapUtil.unmap(mmap);
			}

			// The new window starts at the requested page.
			mapStart = filePos;
			mapEnd = Math.min(mapStart + Integer.MAX_VALUE, fileLength);
			mmap = channel.map(FileChannel.MapMode.READ_ONLY, mapStart, mapEnd - mapStart);
		}

		int bufferPos = (int) (filePos - mapStart);
		ByteBuffer buffer = buffer();
		// The limit is set before the position so that exactly one page is copied; the result is
		// left at position pageSize, and the two-argument read flips it.
		mmap.limit(bufferPos + pageSize).position(bufferPos);
		buffer.clear();
		buffer.put(mmap);
		return buffer;
	}

	@Override
	public void read(int address, ByteBuffer buffer) throws IOException {
		if (address < 0) {
			delegate.read(address, buffer);
			return;
		}

		ByteBuffer readBuffer = read(address);
		readBuffer.flip();
		buffer.clear();
		buffer.put(readBuffer);
	}

	@Override
	public void write(int address, ByteBuffer buffer) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public ByteBuffer buffer() throws IOException {
		return delegate.buffer();
	}
}

/*
 * Lets decompressors emit longs into a plain long[] through the byte writer interface. writeLong
 * stores at the current position, and positions count longs, not bytes. setArray rebinds the same
 * writer to another array, as the decompressor thread does for each pooled buffer.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.io.impl.AbstractByteWriter;

import java.io.IOException;
import java.nio.LongBuffer;

/**
 * Writes longs directly into a wrapped long array; single bytes are ignored.
 * 
 */
public class DirectLongBufferWriter extends AbstractByteWriter {

	private LongBuffer mLongBuffer;

	/**
	 * Leaves no array bound; setArray must run before any write or position call.
	 */
	DirectLongBufferWriter() {
	}

	public DirectLongBufferWriter(final long[] array, final int pos) {
		mLongBuffer = LongBuffer.wrap(array);
		mLongBuffer.position(pos);
	}

	public void setArray(final long[] array) {
		mLongBuffer = LongBuffer.wrap(array);
		mLongBuffer.position(0);
	}

	@Override
	public long length() throws IOException {
		return 0;
	}

	@Override
	public long getPosition() throws IOException {
		return mLongBuffer.position();
	}

	@Override
	public void setPosition(long position) throws IOException {
		// Positions are long indexes, so they must fit in an int and lie within the wrapped array.
		mLongBuffer.position((int)position);
	}

	/**
	 * Single bytes are discarded silently rather than rejected.
	 */
	@Override
	public void writeByte(byte theByte) throws IOException {
	}

	@Override
	public void writeLong(long i) throws IOException {
		mLongBuffer.put(i);
	}

}

/*
 * Packs longs as variable-length integers, seven bits per byte with the low group first and the
 * high bit set while more bytes follow, then expands them back into fixed-width longs.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import com.selrobex.common.collect.PeekingLongIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.primitives.LongIterator;

import java.io.IOException;

/**
 * A simple {@link LongArrayCompressor} implementation.
 * 
 */
public class SimpleLongArrayCompressor implements LongArrayCompressor {

	@Override
	public int compress(LongIterator data, int maxSize, ByteWriter dest) throws IOException {
		final long maxPosition = dest.getPosition() + maxSize;
		int count = 0;
		// Callers must pass a PeekingLongIterator; a value is consumed only after its bytes fit,
		// so a rejected value is left for the next call.
		PeekingLongIterator peekingData = (PeekingLongIterator) data;
		
		while (peekingData.hasNext()) {
			final long current = peekingData.peek();
			final long pos = dest.getPosition();
			
			writeVLong(current, dest);
			
			// Rolls back a value that overflows the writer or reaches the limit; with maxSize 10,
			// bytes ending exactly at start plus 10 are still rejected.
			if (dest.isOverflowed() || dest.getPosition() >= maxPosition) {
				dest.setPosition(pos);
				break;
			}
			
			count++;
			peekingData.next();
		}
		
		return count;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void uncompress(ByteReader data, ByteWriter dest) throws IOException {
		while (!ByteReaders.isConsumed(data)) {
			dest.writeLong(readVLong(data));
		}
	}
	
	private void writeVLong(long i, ByteWriter writer) throws IOException {
		while ((i & ~0x7F) != 0) {
			writer.writeByte((byte) ((i & 0x7F) | 0x80));
			i >>>= 7;
		}

		writer.writeByte((byte) i);
	}

	private long readVLong(ByteReader reader) throws IOException {
		byte b = reader.readByte();
		long i = b & 0x7F;
		
		for (int shift = 7; (b & 0x80) != 0; shift += 7) {
			b = reader.readByte();
			i |= (b & 0x7FL) << shift;
		}

		return i;
	}
}

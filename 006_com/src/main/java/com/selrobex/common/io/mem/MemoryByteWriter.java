package com.selrobex.common.io.mem;

import com.selrobex.common.io.impl.AbstractByteWriter;
import com.selrobex.common.primitives.Serializers;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Arrays;

/**
 * <p>A ByteWriter backed by an in memory, resizable byte array.</p>
 *
 *
 */
public class MemoryByteWriter extends AbstractByteWriter {
	protected byte[] bytes;
	protected int position;

	public MemoryByteWriter() {
		this(10);
	}

	public MemoryByteWriter(final int theInitialCapacity) {
		bytes = new byte[theInitialCapacity];
		position = 0;
	}

	/**
	 * Increment the current position by the delta and resize the backing array as necessary.
	 *
	 * @param theDelta the number of bytes to advance the position by
	 * @return the value of the position prior to incrementing.
	 */
	private int incrementPosition(final int theDelta) {
		int aPos = position;
		int aLength = bytes.length;
		position += theDelta;
		if (position > aLength) {
			// Grow by half or to the new size, whichever is larger
			int aNewLength = Math.max((aLength * 3) / 2 + 1, position);

			// Copy our data to a new, larger array
			bytes = Arrays.copyOf(bytes, aNewLength);
		}
		return aPos;
	}

	@Override
	public void writeByte(byte b) {
		int pos = incrementPosition(1);

		bytes[pos] = b;
	}

	@Override
	public void writeShort(final short theShort) throws IOException {
		int pos = incrementPosition(2);

		Serializers.SHORT.serialize(theShort, bytes, pos);
	}

	@Override
	public void writeInt(final int i) throws IOException {
		int pos = incrementPosition(4);

		Serializers.INT.serialize(i, bytes, pos);
	}

	@Override
	public void writeLong( final long i) throws IOException {
		int pos = incrementPosition(8);

		Serializers.LONG.serialize(i, bytes, pos);
	}

	@Override
	public void writeVInt(int i) throws IOException {
		// Reserves the worst case of 5 bytes (32 bits at 7 bits per byte), then moves position
		// back to the real end. For example, 300 becomes the bytes 0xAC 0x02. Negative values
		// always take 5 bytes because of the unsigned shift.
		int pos = incrementPosition(5);
		while ((i & ~0x7F) != 0) {
			bytes[pos++] = (byte)((i & 0x7f) | 0x80);
			i >>>= 7;
		}
		bytes[pos++] = (byte) i;
		position = pos;
	}

	@Override
	public void writeVLong(long i) throws IOException {
		// Worst case of 10 bytes for 64 bits at 7 bits per byte; position is then set to the real
		// end.
		int pos = incrementPosition(10);
		while ((i & ~0x7FL) != 0L) {
			bytes[pos++] = (byte)((i & 0x7f) | 0x80);
			i >>>= 7;
		}
		bytes[pos++] = (byte) i;
		position = pos;
	}

	@Override
	public long length() throws IOException {
		// This is the array capacity, not the bytes written; getPosition gives the written length.
		return bytes.length;
	}

	@Override
	public void setPosition(final long thePosition) throws IOException {
		// A position past the array end is allowed. The next write grows the array, and the gap
		// reads as zeros.
		position = Ints.checkedCast(thePosition);
	}

	@Override
	public long getPosition() {
		return position;
	}

	public byte[] toArray() {
		// Returns a copy of the bytes before position only. Bytes written after a later
		// setPosition to an earlier point are excluded.
		return Arrays.copyOfRange(bytes, 0, position);
	}
}

/*
 * Tallies how many bytes a series of ByteWriter calls would take, without storing any data. Each
 * write adds a fixed or computed size to one counter, which bytesCount returns; the length and
 * position methods all throw.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class CalculateByteWriter implements ByteWriter {
    /**
     * The tally is an int, so a total above Integer.MAX_VALUE wraps to a negative number.
     */
    private int aSizeInBytes = 0;

    /**
     * No bytes are kept, so there is no length or position to report or move to.
     */
    public long length() throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean isOverflowed() {
        throw new UnsupportedOperationException();
    }

    public long getPosition() throws IOException {
        throw new UnsupportedOperationException();
    }

    public void setPosition(final long thePosition) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(final byte[] theData) throws IOException {
        aSizeInBytes += theData.length;
    }

    public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
        aSizeInBytes += theLength;
    }

    @Override
    public void writeByte(final byte theValue) throws IOException {
        aSizeInBytes++;
    }

    @Override
    public void writeInt(final int theValue) throws IOException {
        aSizeInBytes += 4;
    }

    /**
     * Variable-length ints are counted at a fixed 4 bytes, and writeVLong likewise at 8, whatever
     * the value.
     */
    public void writeVInt(final int theValue) throws IOException {
        aSizeInBytes += 4;
    }

    @Override
    public void writeLong(final long theValue) throws IOException {
        aSizeInBytes += 8;
    }

    @Override
    public void writeShort(final short theValue) throws IOException {
        aSizeInBytes += 2;
    }

    public void writeChar(final char theChar) throws IOException {
        aSizeInBytes += 2;
    }

    public void writeVLong(final long theValue) throws IOException {
        aSizeInBytes += 8;
    }

    @Override
    public void writeDouble(final double theValue) throws IOException {
        aSizeInBytes += 8;
    }

	@Override
	public void writeFloat(final float theValue) throws IOException {
		aSizeInBytes += 4;
	}

    @Override
    public void writeString(final String theValue) throws IOException {
        aSizeInBytes += 4;
        // Counts a 4-byte length followed by the UTF-8 bytes. For example, "héllo" counts 4 + 6 =
        // 10, because é takes two bytes.
        aSizeInBytes += theValue.getBytes(StandardCharsets.UTF_8).length;
    }

    public void writeBuffer(final long[] theData, final int theOffset, final int theLength) throws IOException {
        // Adds theLength exactly as given, whatever the size of the array elements.
        aSizeInBytes += theLength;
    }

    public int bytesCount() {
        return aSizeInBytes;
    }
}

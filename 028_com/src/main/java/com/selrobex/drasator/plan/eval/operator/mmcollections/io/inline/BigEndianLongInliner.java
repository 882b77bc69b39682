/*
 * Packs and unpacks values in the 8-byte inlined key for big-endian platforms. The read methods
 * take the key as a long whose most significant byte comes first in memory. Byte 0 is the type and
 * byte 1 the string length or boolean. The following bytes hold chars, an int, or a long's
 * magnitude with its sign in the last byte.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * Inlines a {@code long} value (8 bytes) into the output {@link ByteWriter}.
 */
public final class BigEndianLongInliner extends LongInliner {

    @Override
    protected void inlineLong(ByteWriter theByteWriter, long theLongValue) throws IOException {
        // Writes seven bytes: the low 48 bits of the magnitude, high byte first, then a sign byte
        // of 1 for positive and 0 for zero or negative. Example: -5 gives 00 00 00 00 00 05 00.
        long aResultValue = Math.abs(theLongValue);
        theByteWriter.writeByte((byte) (aResultValue >>> 40));
        theByteWriter.writeByte((byte) (aResultValue >>> 32));
        theByteWriter.writeByte((byte) (aResultValue >>> 24));
        theByteWriter.writeByte((byte) (aResultValue >>> 16));
        theByteWriter.writeByte((byte) (aResultValue >>> 8));
        theByteWriter.writeByte((byte) (aResultValue));
        theByteWriter.writeByte(theLongValue > 0 ? (byte) 1 : (byte) 0);
    }

    @Override
    public byte readType(long theInlinedLongValue) {
        return (byte) (theInlinedLongValue >>> 56);
    }

    @Override
    public byte readStringLength(long theInlinedLongValue) {
        return (byte) (theInlinedLongValue >>> 48);
    }

    @Override
    public char readChar(long theInlinedLongValue, int theIndex) {
        // Each char takes two bytes after the length byte: index 0 reads bits 40-47 as high and
        // 32-39 as low, and index 1 reads bits 24-31 and 16-23.
        final int aMsb = ((byte) (theInlinedLongValue >>> (40 - 2 * theIndex * 8))) & 0xff;
        final int aLsb = ((byte) (theInlinedLongValue >>> (32 - 2 * theIndex * 8))) & 0xff;
        return (char) (aMsb << 8 | aLsb);
    }

    @Override
    public boolean readBoolean(long theInlinedLongValue) {
        final int aByte = (byte) (theInlinedLongValue >>> 48);
        return aByte != 0;
    }

    @Override
    public int readInt(long theInlinedLongValue) {
        // The int occupies bytes 1 to 4 after the type byte, high byte first.
        final int aByteOne = ((byte) (theInlinedLongValue >>> 48)) & 0xff;
        final int aByteTwo = ((byte) (theInlinedLongValue >>> 40)) & 0xff;
        final int aByteThree = ((byte) (theInlinedLongValue >>> 32)) & 0xff;
        final int aByteFour = (byte) (theInlinedLongValue >>> 24) & 0xff;
        return (aByteOne << 24) | (aByteTwo << 16) | (aByteThree << 8) | aByteFour;
    }

    @Override
    public long readLong(long theInlinedLongValue) {
        // The low byte is the sign and bits 8-55 the magnitude. Example: magnitude 5 with sign 0
        // returns -5, and a zero magnitude returns 0 either way.
        final byte aSign = (byte) theInlinedLongValue;
        final long aResultValue = (theInlinedLongValue >>> 8) & 0xFFFFFFFFFFFFL;
        return aSign > 0 ? aResultValue : -aResultValue;
    }
}

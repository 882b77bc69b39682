/*
 * Little-endian counterpart of the big-endian inliner: the key's least significant byte is first
 * in memory. The type is the low byte and the string length or boolean the next one. Chars, ints
 * and long magnitudes sit at higher shifts.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * Inlines a {@code long} value (8 bytes) into the output {@link ByteWriter}.
 */
public final class LittleEndianLongInliner extends LongInliner {

    @Override
    protected void inlineLong(ByteWriter theByteWriter, long theLongValue) throws IOException {
        long aResultValue = Math.abs(theLongValue);
        // The sign byte comes first, then the 48-bit magnitude low byte first. Example: 5 gives 01
        // 05 00 00 00 00 00 and -5 gives 00 05 00 00 00 00 00.
        theByteWriter.writeByte(theLongValue > 0 ? (byte) 1 : (byte) 0);
        theByteWriter.writeByte((byte) (aResultValue));
        theByteWriter.writeByte((byte) (aResultValue >>> 8));
        theByteWriter.writeByte((byte) (aResultValue >>> 16));
        theByteWriter.writeByte((byte) (aResultValue >>> 24));
        theByteWriter.writeByte((byte) (aResultValue >>> 32));
        theByteWriter.writeByte((byte) (aResultValue >>> 40));
    }

    @Override
    public byte readType(long theInlinedLongValue) {
        return (byte) theInlinedLongValue;
    }

    @Override
    public byte readStringLength(long theInlinedLongValue) {
        return (byte) (theInlinedLongValue >>> 8);
    }

    @Override
    public char readChar(long theInlinedLongValue, int theIndex) {
        // Index 0 reads the low byte at bits 16-23 and the high byte at 24-31; index 1 reads bits
        // 32-39 and 40-47.
        final int aLsb = ((byte) (theInlinedLongValue >>> (16 + 2 * theIndex * 8))) & 0xff;
        final int aMsb = ((byte) (theInlinedLongValue >>> (24 + 2 * theIndex * 8))) & 0xff;
        return (char) (aMsb << 8 | aLsb);
    }

    @Override
    public boolean readBoolean(long theInlinedLongValue) {
        final int aByte = (byte) (theInlinedLongValue >>> 8);
        return aByte != 0;
    }

    @Override
    public int readInt(long theInlinedLongValue) {
        // The int is assembled from the bytes at bits 8-39, low byte first.
        final int aByteOne = ((byte) (theInlinedLongValue >>> 8)) & 0xff;
        final int aByteTwo = ((byte) (theInlinedLongValue >>> 16)) & 0xff;
        final int aByteThree = ((byte) (theInlinedLongValue >>> 24)) & 0xff;
        final int aByteFour = (byte) (theInlinedLongValue >>> 32) & 0xff;
        return aByteOne | (aByteTwo << 8) | (aByteThree << 16) | (aByteFour << 24);
    }

    @Override
    public long readLong(long theInlinedLongValue) {
        // The sign is the second byte and the magnitude is the top six bytes shifted down by 16.
        // Sign 1 with magnitude 5 returns 5, and sign 0 returns -5.
        final byte aSign = (byte) (theInlinedLongValue >> 8);
        final long aResultValue = theInlinedLongValue >> 16;
        return aSign > 0 ? aResultValue : -aResultValue;
    }
}

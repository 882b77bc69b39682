/*
 * Little-endian form of the inliner: the eight inlined bytes are read as one little-endian long,
 * so the tag written first is the lowest byte and payload byte k starts at bit 8(k+1). inlineLong
 * writes the value's upper seven bytes from least to most significant, which puts each one back at
 * its own position when readLong shifts them out.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

public final class LittleEndianLongInliner extends LongInliner {
    public LittleEndianLongInliner() {
    }

    @Override
    protected void inlineLong(final ByteWriter theByteWriter,
                              final long theStrippedValue) throws IOException {
        // Writes the seven most significant bytes of the value, as the big-endian inliner does,
        // so the sign is kept and the prefixes order as the values do
        theByteWriter.writeByte((byte) (theStrippedValue >>> 8));
        theByteWriter.writeByte((byte) (theStrippedValue >>> 16));
        theByteWriter.writeByte((byte) (theStrippedValue >>> 24));
        theByteWriter.writeByte((byte) (theStrippedValue >>> 32));
        theByteWriter.writeByte((byte) (theStrippedValue >>> 40));
        theByteWriter.writeByte((byte) (theStrippedValue >>> 48));
        theByteWriter.writeByte((byte) (theStrippedValue >>> 56));
    }

    @Override
    public byte readType(long theInlinedLongValue) {
        // The tag byte was written first, so it is the low byte of the little-endian long.
        return (byte) theInlinedLongValue;
    }

    @Override
    public byte readStringLength(long theInlinedLongValue) {
        // The string length is the first payload byte, just above the tag.
        return (byte) (theInlinedLongValue >>> 8);
    }

    @Override
    public char readChar(long theInlinedLongValue, int theIndex) {
        // Character i takes payload byte 1+2i as its high byte and 2+2i as its low byte, the same
        // positions as in the big-endian inliner; index 0 uses shifts 16 and 24, index 2 uses 48
        // and 56.
        int byte1 = ((byte) (theInlinedLongValue >>> (16 + theIndex * 2 * 8))) & 0xff;
        int byte0 = ((byte) (theInlinedLongValue >>> (24 + theIndex * 2 * 8))) & 0xff;
        return (char) ((byte1 << (1 * 8)) | (byte0 << (0 * 8)));
    }

    @Override
    public boolean readBoolean(long theInlinedLongValue) {
        // The boolean is the first payload byte; any nonzero value is true.
        int byte0 = ((byte) (theInlinedLongValue >>> 8));
        return byte0 != 0;
    }

    @Override
    public int readInt(long theInlinedLongValue) {
        // Payload byte 0 becomes the least significant byte of the int and payload byte 3 the most
        // significant.
        int byte3 = ((byte) (theInlinedLongValue >>> 8) & 0xff);
        int byte2 = ((byte) (theInlinedLongValue >>> 16) & 0xff) << (1 * 8);
        int byte1 = ((byte) (theInlinedLongValue >>> 24) & 0xff) << (2 * 8);
        int byte0 = ((byte) (theInlinedLongValue >>> 32) & 0xff) << (3 * 8);

        return byte3 | byte2 | byte1 | byte0;
    }

    @Override
    public long readLong(long theInlinedLongValue) {
        // Example: 0x0102030405060708 is inlined as 07 06 05 04 03 02 01 and read back as
        // 0x0102030405060700. As in the big-endian inliner, the bottom byte is lost.
        long byte7 = ((long) ((byte) (theInlinedLongValue >>> 8) & 0xff)) << (1 * 8);
        long byte6 = ((long) ((byte) (theInlinedLongValue >>> 16) & 0xff)) << (2 * 8);
        long byte5 = ((long) ((byte) (theInlinedLongValue >>> 24) & 0xff)) << (3 * 8);
        long byte4 = ((long) ((byte) (theInlinedLongValue >>> 32) & 0xff)) << (4 * 8);
        long byte3 = ((long) ((byte) (theInlinedLongValue >>> 40) & 0xff)) << (5 * 8);
        long byte2 = ((long) ((byte) (theInlinedLongValue >>> 48) & 0xff)) << (6 * 8);
        long byte1 = ((long) ((byte) (theInlinedLongValue >>> 56) & 0xff)) << (7 * 8);
        long byte0 = 0L;

        return byte7 | byte6 | byte5 | byte4 | byte3 | byte2 | byte1 | byte0;
    }
}

package com.selrobex.memory.accessor.impl;

import com.selrobex.memory.accessor.ByteAccessor;

import java.nio.ByteOrder;

/**
 * Reads and writes multi-byte values byte by byte through a {@link ByteAccessor}, in big-endian
 * (most significant byte first) or little-endian order, whatever the resource is.
 */
public final class ByteOrderUtil {
    /**
     * Whether the platform stores multi-byte values most significant byte first.
     */
    public static final boolean IS_SYSTEM_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    private ByteOrderUtil() {
        throw new AssertionError("no instances");
    }

    /**
     * Reads theBytes bytes at the offset as the low bytes of a long.
     */
    private static <R> long read(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final int theBytes, final boolean theBigEndian) {
        long aValue = 0L;
        // the bytes are taken in offset order, as write puts them: a stream accessor ignores the offset
        for (int i = 0; i < theBytes; i++) {
            final int aShift = theBigEndian ? (theBytes - 1 - i) * 8 : i * 8;
            aValue |= (theAccessor.getByte(theResource, theOffset + i) & 0xFFL) << aShift;
        }
        return aValue;
    }

    /**
     * Writes the low theBytes bytes of the value at the offset.
     */
    private static <R> void write(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final long theValue, final int theBytes, final boolean theBigEndian) {
        for (int i = 0; i < theBytes; i++) {
            final int aShift = theBigEndian ? (theBytes - 1 - i) * 8 : i * 8;
            theAccessor.putByte(theResource, theOffset + i, (byte) (theValue >>> aShift));
        }
    }

    public static <R> long readLong(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final boolean theBigEndian) {
        return read(theAccessor, theResource, theOffset, 8, theBigEndian);
    }

    /**
     * Reads theBytes bytes at the offset as the low bytes of a long.
     */
    public static <R> long readLong(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final int theBytes, final boolean theBigEndian) {
        return read(theAccessor, theResource, theOffset, theBytes, theBigEndian);
    }

    public static <R> void writeLong(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final long theValue, final boolean theBigEndian) {
        write(theAccessor, theResource, theOffset, theValue, 8, theBigEndian);
    }

    /**
     * Writes theBytes bytes of the value's 8-byte representation (in the given byte order), starting at
     * byte theByteOffset of that representation, at the offset.
     */
    public static <R> void writeLong(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final int theByteOffset,
                                     final long theValue, final int theBytes, final boolean theBigEndian) {
        for (int i = 0; i < theBytes; i++) {
            final int aByte = theByteOffset + i;
            final int aShift = theBigEndian ? (7 - aByte) * 8 : aByte * 8;
            theAccessor.putByte(theResource, theOffset + i, (byte) (theValue >>> aShift));
        }
    }

    public static <R> int readInt(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final boolean theBigEndian) {
        return (int) read(theAccessor, theResource, theOffset, 4, theBigEndian);
    }

    public static <R> void writeInt(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final int theValue, final boolean theBigEndian) {
        write(theAccessor, theResource, theOffset, theValue, 4, theBigEndian);
    }

    public static <R> short readShort(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final boolean theBigEndian) {
        return (short) read(theAccessor, theResource, theOffset, 2, theBigEndian);
    }

    public static <R> void writeShort(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final short theValue, final boolean theBigEndian) {
        write(theAccessor, theResource, theOffset, theValue, 2, theBigEndian);
    }

    public static <R> char readChar(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final boolean theBigEndian) {
        return (char) read(theAccessor, theResource, theOffset, 2, theBigEndian);
    }

    public static <R> void writeChar(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final char theValue, final boolean theBigEndian) {
        write(theAccessor, theResource, theOffset, theValue, 2, theBigEndian);
    }

    public static <R> float readFloat(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final boolean theBigEndian) {
        return Float.intBitsToFloat(readInt(theAccessor, theResource, theOffset, theBigEndian));
    }

    public static <R> void writeFloat(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final float theValue, final boolean theBigEndian) {
        writeInt(theAccessor, theResource, theOffset, Float.floatToRawIntBits(theValue), theBigEndian);
    }

    public static <R> double readDouble(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final boolean theBigEndian) {
        return Double.longBitsToDouble(readLong(theAccessor, theResource, theOffset, theBigEndian));
    }

    public static <R> void writeDouble(final ByteAccessor<R> theAccessor, final R theResource, final long theOffset, final double theValue, final boolean theBigEndian) {
        writeLong(theAccessor, theResource, theOffset, Double.doubleToRawLongBits(theValue), theBigEndian);
    }
}

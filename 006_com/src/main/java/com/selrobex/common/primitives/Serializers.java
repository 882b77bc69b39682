/*
 * Converts ints, longs, shorts, Strings, int lists and bit sets to and from byte arrays with fixed
 * byte orders, so stored bytes read back the same on any platform. Each type has one shared static
 * instance that keeps no state. INT_ARRAY and BIT_SET build a whole array by allocating the exact
 * size and then calling their offset form, while the primitive serializers also write into
 * caller-supplied arrays at a given offset. INT_ARRAY reuses INT for each element and the sortable
 * long serializer reuses LONG, so those encodings stay byte-compatible. No method records a
 * length, so callers must keep the byte count that serialize returns or that the type fixes.
 */
package com.selrobex.common.primitives;

import com.carrotsearch.hppc.IntArrayList;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.google.common.base.Charsets;

import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * <p>
 * Library of methods to serialize common primitive types.
 * </p>
 * <p>
 * Serializers may be used with multi-byte data serialized to disk as they have a well defined byte format so they
 * may safely be moved between systems with differing endianess.
 * </p>
 */
public final class Serializers {
    private Serializers() {
        // Throwing here blocks creating an instance even through reflection, since the class only
        // holds static serializers.
        throw new AssertionError();
    }

    /**
     * In the three implementations below, the offset form returns the number of bytes written, and
     * the one-argument deserialize reads the entire array, so that array must hold exactly one
     * value.
     */
    public static interface ObjectSerializer<T> {
        public byte[] serialize(T theObject);

        /**
         * Serialize the data to the given array, starting at the given offset, and return the number of bytes
         * written
         */
        public int serialize(T theObject, byte[] theData, int theOffset);

        public T deserialize(byte[] theData);

        public T deserialize(byte[] theData, int theOffset, int theLength);
    }

    /**
     * Serializer for ints.  Uses 4 bytes, big endian.
     */
    public static final IntSerializer INT = new IntSerializer();

    /**
     * Serializer for longs.  Uses 8 bytes, serialized most significant byte first.
     */
    public static final LongSerializer LONG = new LongSerializer();

    /**
     * Serializes variable precision longs.
     */
    public static final VarLongSerializer VAR_LONG = new VarLongSerializer();

    /**
     * Serializer for longs as sort keys: 8 bytes, most significant first, with the sign bit flipped, so that
     * comparing the bytes as unsigned gives the order of the signed values (-1 sorts before 0).
     */
    public static final SortableLongSerializer UNSIGNED_LONG = new SortableLongSerializer();

    /**
     * Serializer for longs, 8 bytes, least significant first (the layout of RocksDB's fixed64 counters).
     */
    public static final LittleLongSerializer LITTLE_LONG = new LittleLongSerializer();

    /**
     * Serializes short values.  Uses two bytes, big endian
     */
    public static final ShortSerializer SHORT = new ShortSerializer();

    /**
     * Serializer for Strings.  Uses the "utf-8" charset, and does not store the String's length.
     * Use of this serializer with <code>deserialize</code> requires that the underlying byte array not be larger
     * than the String.
     */
    public static final ObjectSerializer<String> STRING = new ObjectSerializer<String>() {
        @Override
        public byte[] serialize(final String theObject) {
            return theObject.getBytes(Charsets.UTF_8);
        }

        @Override
        public int serialize(final String theObject, final byte[] theData, final int theOffset) {
            // The String is encoded into a temporary array before copying, so theData needs room
            // for the full UTF-8 length, which can exceed the char count; for example, 'é' takes
            // two bytes.
            byte[] aBytes = serialize(theObject);

            System.arraycopy(aBytes, 0, theData, theOffset, aBytes.length);

            return aBytes.length;
        }

        @Override
        public String deserialize(final byte[] theData) {
            return new String(theData, Charsets.UTF_8);
        }

        @Override
        public String deserialize(final byte[] theData, final int theOffset, final int theLength) {
            return new String(theData, theOffset, theLength, Charsets.UTF_8);
        }
    };

    /**
     * Serializes an {@link com.carrotsearch.hppc.IntArrayList}.  Uses four bytes per int, big endian.
     */
    public static final ObjectSerializer<IntArrayList> INT_ARRAY = new ObjectSerializer<IntArrayList>() {
        @Override
        public byte[] serialize(final IntArrayList theObject) {
            // Exactly four bytes per element, so a 3-element list gets a 12-byte array.
            byte[] aData = new byte[theObject.size() * 4];

            serialize(theObject, aData, 0);

            return aData;
        }

        @Override
        public int serialize(final IntArrayList theObject, final byte[] theData, final int theOffset) {
            int aPos = theOffset;

            // Elements go in list order, each into the next 4-byte slot, through INT so the byte
            // order matches INT's.
            for (IntCursor aCursor : theObject) {
                INT.serialize(aCursor.value, theData, aPos);
                aPos += 4;
            }

            // The count comes from size, not from aPos, and the caller's array must already have
            // room for all of it from theOffset on.
            return theObject.size() * 4;
        }

        @Override
        public IntArrayList deserialize(final byte[] theData) {
            return deserialize(theData, 0, theData.length);
        }

        @Override
        public IntArrayList deserialize(final byte[] theData, final int theOffset, final int theLength) {
            // Integer division drops any 1 to 3 trailing bytes; for example, theLength 10 yields 2
            // ints.
            int anInts = theLength / 4;
            int aPos = theOffset;

            IntArrayList aList = new IntArrayList();
            for (int i = 0; i < anInts; i++, aPos += 4) {
                aList.add(INT.deserialize(theData, aPos));
            }

            return aList;
        }
    };

    /**
     * Serializes a {@link BitSet}.
     */
    public static final ObjectSerializer<BitSet> BIT_SET = new ObjectSerializer<BitSet>() {
        // Bit i of the set maps to byte i >> 3 and mask BIT_MASK[i & 7], so bit 0 is the high bit
        // of the first byte; for example, bit 9 is byte 1, mask 64.
        protected int[] BIT_MASK = {128, 64, 32, 16, 8, 4, 2, 1};

        protected boolean isBitOn(final int theBitPos, final byte[] theData) {
            int aMask = BIT_MASK[theBitPos & 7];

            return (theData[theBitPos >> 3] & aMask) != 0x00;
        }

        protected void setBit(final int theBitPos, final byte[] theData) {
            int aMask = BIT_MASK[theBitPos & 7];

            theData[theBitPos >> 3] |= aMask;
        }

        protected int bytesRequired(final BitSet theBitSet) {
            if (theBitSet.isEmpty()) {
                return 0;
            }
            else {
                // length() is the highest set bit plus one, so bits {0, 9} give length 10 and (10
                // - 1) / 8 + 1 = 2 bytes.
                return (theBitSet.length() - 1) / 8 + 1;
            }
        }

        @Override
        public byte[] serialize(final BitSet theBitSet) {
            int aTotalBytes = bytesRequired(theBitSet);
            byte[] theData = new byte[aTotalBytes];

            _serialize(theBitSet, theData, 0);

            return theData;
        }

        @Override
        public int serialize(final BitSet theObject, final byte[] theData, final int theOffset) {
            int aTotalBytes = bytesRequired(theObject);

            _serialize(theObject, theData, theOffset);

            return aTotalBytes;
        }

        // setBit only ORs bits in, so the target bytes must start as zero for the output to equal
        // the set; the byte offset becomes a bit position by multiplying by 8.
        protected void _serialize(final BitSet theBitSet, final byte[] theData, final int theOffset) {
            int aTrueBitLoc = theOffset * 8;
            for (int i = 0; i < theBitSet.length(); i++) {
                if (theBitSet.get(i)) {
                    setBit(aTrueBitLoc + i, theData);
                }
            }
        }

        @Override
        public BitSet deserialize(final byte[] theData) {
            return deserialize(theData, 0, theData.length);
        }

        @Override
        public BitSet deserialize(final byte[] theData, final int theOffset, final int theLength) {
            // Every bit of the theLength bytes is read, so trailing zero bytes add no bits and a
            // round trip gives an equal BitSet.
            int aTrueBitLoc = theOffset * 8;
            BitSet aBitSet = new BitSet();
            for (int aTrueBitPos = 0; aTrueBitPos < theLength * 8; aTrueBitPos++) {
                if (isBitOn(aTrueBitLoc + aTrueBitPos, theData)) {
                    aBitSet.set(aTrueBitPos);
                }
            }

            return aBitSet;
        }
    };

    public static final class IntSerializer {
        public byte[] serialize(final int theInt) {
            final byte[] aData = new byte[4];

            // The cast to byte keeps only the low 8 bits, so the sign fill from the arithmetic
            // shift never reaches the output.
            aData[0] = (byte) (theInt >> 24);
            aData[1] = (byte) (theInt >> 16);
            aData[2] = (byte) (theInt >> 8);
            aData[3] = (byte) (theInt);

            return aData;
        }

        public void serialize(final int theInt, final byte[] theData, final int theOffset) throws ArrayIndexOutOfBoundsException {
            int aPos = theOffset;
            theData[aPos++] = (byte) (theInt >> 24);
            theData[aPos++] = (byte) (theInt >> 16);
            theData[aPos++] = (byte) (theInt >> 8);
            theData[aPos] = (byte) (theInt);
        }

        public int deserialize(final byte[] theData) throws ArrayIndexOutOfBoundsException {
            // Masking with 0xff stops each signed byte from sign-extending before the shifted
            // values are ORed together.
            return (((int) theData[0] & 0xff) << 24) |
                    (((int) theData[1] & 0xff) << 16) |
                    (((int) theData[2] & 0xff) << 8) |
                    (((int) theData[3] & 0xff));

        }

        public int deserialize(final byte[] theData, final int theOffset) {
            int aPos = theOffset;
            return (((int) theData[aPos++] & 0xff) << 24) |
                    (((int) theData[aPos++] & 0xff) << 16) |
                    (((int) theData[aPos++] & 0xff) << 8) |
                    (((int) theData[aPos] & 0xff));
        }
    }

    public static final class LongSerializer {
        public byte[] serialize(final long theInt) {
            byte[] aData = new byte[8];

            aData[0] = (byte) (theInt >>> 56);
            aData[1] = (byte) (theInt >>> 48);
            aData[2] = (byte) (theInt >>> 40);
            aData[3] = (byte) (theInt >>> 32);
            aData[4] = (byte) (theInt >>> 24);
            aData[5] = (byte) (theInt >>> 16);
            aData[6] = (byte) (theInt >>> 8);
            aData[7] = (byte) (theInt >>> 0);

            return aData;
        }

        public void serialize(final long theInt, final byte[] theData, final int theOffset) {
            int aPos = theOffset;

            theData[aPos++] = (byte) (theInt >>> 56);
            theData[aPos++] = (byte) (theInt >>> 48);
            theData[aPos++] = (byte) (theInt >>> 40);
            theData[aPos++] = (byte) (theInt >>> 32);
            theData[aPos++] = (byte) (theInt >>> 24);
            theData[aPos++] = (byte) (theInt >>> 16);
            theData[aPos++] = (byte) (theInt >>> 8);
            theData[aPos] = (byte) (theInt >>> 0);
        }

        public long deserialize(final byte[] theData) {
            // Byte 0 stays signed so its sign lands in the top bit; the others are masked to
            // 0..255, and since their shifted ranges don't overlap, adding them acts like OR.
            return ((long) theData[0] << 56) + ((long) ((theData[1]) & 255) << 48) + ((long) ((theData[2]) & 255) << 40)
                    + ((long) ((theData[3]) & 255) << 32) + ((long) ((theData[4]) & 255) << 24) + (((theData[5]) & 255) << 16)
                    + (((theData[6]) & 255) << 8) + (((theData[7]) & 255) << 0);
        }

        public long deserialize(final byte[] theData, final int theOffset) {
            return ((long) theData[theOffset + 0] << 56) + ((long) ((theData[theOffset + 1]) & 255) << 48)
                    + ((long) ((theData[theOffset + 2]) & 255) << 40) + ((long) ((theData[theOffset + 3]) & 255) << 32)
                    + ((long) ((theData[theOffset + 4]) & 255) << 24) + (((theData[theOffset + 5]) & 255) << 16)
                    + (((theData[theOffset + 6]) & 255) << 8) + (((theData[theOffset + 7]) & 255) << 0);
        }
    }

    public static final class VarLongSerializer {
        public int bytesRequired(final long theValue) {
            // Counts bytes down from the highest non-zero byte: 300 (0x12C) has 55 leading zeros,
            // 55 >> 3 = 6, so 8 - 6 = 2 bytes; 0 needs 0 bytes and any negative value needs 8.
            return 8 - (Long.numberOfLeadingZeros(theValue) >> 3);
        }

        public byte[] serialize(long theValue) {
            int aBytes = bytesRequired(theValue);
            byte[] aData = new byte[aBytes];

            // Fills from the last index backwards, taking the low byte each time and shifting
            // without sign, so the output is big endian.
            for (int i = aBytes - 1; i >= 0; i--, theValue >>>= 8) {
                aData[i] = (byte) theValue;
            }

            return aData;
        }

        public int serialize(long theValue, final byte[] theData, final int theOffset) {
            int aByteSize = bytesRequired(theValue);

            for (int i = theOffset + aByteSize - 1; i >= theOffset; i--, theValue >>>= 8) {
                theData[i] = (byte) theValue;
            }

            // Callers must keep this count, since deserialize needs it back as theLength.
            return aByteSize;
        }

        public long deserialize(final byte[] theData) {
            return deserialize(theData, 0, theData.length);
        }

        public long deserialize(final byte[] theData, final int theStart, final int theLength) {
            long aValue = 0;
            final int aStopIndex = theStart + theLength;

            // Each byte shifts the earlier ones up by 8, so {0x01, 0x2C} gives 0x12C = 300; an
            // empty span gives 0, and with more than 8 bytes only the last 8 survive.
            for (int i = theStart; i < aStopIndex; i++) {
                aValue <<= 8;
                aValue |= (theData[i] & 255);
            }

            return aValue;
        }

        public long deserialize(final ByteBuffer theBuf, final int theStart, final int theLength) {
            long aValue = 0;
            final int aStopIndex = theStart + theLength;

            // ByteBuffer.get(int) is an absolute read, so the buffer's position is left unchanged.
            for (int i = theStart; i < aStopIndex; i++) {
                aValue <<= 8;
                aValue |= (theBuf.get(i) & 255);
            }

            return aValue;
        }
    }

    public static final class ShortSerializer {
        public byte[] serialize(final short theInt) {
            final byte[] aData = new byte[2];

            aData[0] = (byte) (theInt >> 8);
            aData[1] = (byte) (theInt);

            return aData;
        }

        public void serialize(final short theInt,
                              final byte[] theData,
                              final int theOffset) {
            theData[theOffset] = (byte) (theInt >> 8);
            theData[theOffset + 1] = (byte) (theInt);
        }

        public short deserialize(final byte[] theData) {
            // The final cast to short restores the sign: bytes 0xFF, 0xFE make 65534, which casts
            // to -2.
            return (short) ((((int) theData[0] & 0xff) << 8) |
                    (((int) theData[1] & 0xff)));

        }

        public short deserialize(final byte[] theData, final int theOffset) {
            int aPos = theOffset;
            return (short) ((((int) theData[aPos++] & 0xff) << 8) |
                    (((int) theData[aPos] & 0xff)));
        }
    }

    public static final class SortableLongSerializer {
        public void serialize(final long theValue, final byte[] theData, final int theOffset) {
            // XOR with Long.MIN_VALUE flips only the sign bit, so -1 is written starting 0x7F and
            // 0 starting 0x80.
            LONG.serialize(theValue ^ Long.MIN_VALUE, theData, theOffset);
        }

        public long deserialize(final byte[] theData, final int theOffset) {
            // XOR is its own inverse, so applying it again returns the value that was serialized.
            return LONG.deserialize(theData, theOffset) ^ Long.MIN_VALUE;
        }
    }

    public static final class LittleLongSerializer {
        public void serialize(final long theValue, final byte[] theData, final int theOffset) {
            for (int i = 0; i < 8; i++) {
                // Byte i takes bits 8i to 8i+7, so the least significant byte lands at theOffset.
                theData[theOffset + i] = (byte) (theValue >>> (8 * i));
            }
        }

        public long deserialize(final byte[] theData, final int theOffset) {
            long aValue = 0;
            for (int i = 7; i >= 0; i--) {
                // Reading from byte 7 down shifts the most significant byte in first; 0xFFL keeps
                // each byte from sign-extending into the long.
                aValue = (aValue << 8) | (theData[theOffset + i] & 0xFFL);
            }
            return aValue;
        }
    }
}

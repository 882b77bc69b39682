package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.google.common.primitives.UnsignedBytes;
import com.google.common.primitives.UnsignedLongs;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Comparator;

import sun.misc.Unsafe;

public class BytesUtils {

    private static final int UNSIGNED_MASK = 0xFF;

    /**
     * Checks whether the first {@code compareLength} bytes of both arrays are equal.
     *
     * @param left  the left operand
     * @param right the right operand
     * @param compareLength number of bytes to compare
     * @return {@code true} if the compared bytes are equal
     */
    public static boolean equals(byte[] left, byte[] right, final int compareLength) {
        assert compareLength <= left.length : "Incorrect comparison length!";

        // A right array shorter than compareLength cannot match all the compared bytes.
        if (right.length < compareLength) {
            return false;
        }
        else {
            return UnsafeManager.INSTANCE.compare(left, right, compareLength) == 0;
        }
    }

    /**
     * Compares the first {@code length} bytes of both arrays as unsigned bytes.
     *
     * @param left      the left bytes
     * @param right     the right bytes
     * @param length    number of bytes to compare
     * @return          compare result
     */
    public static int compare(byte[] left, byte[] right, int length) {
        return UnsafeManager.INSTANCE.compare(left,right,length);
    }

    public static int compare(byte[] left, byte[] right) {
        return UnsafeManager.INSTANCE.compare(left,right);
    }

    /**
     * Reads 8 bytes at offset in native byte order with no bounds check; offset + 8 must not
     * exceed the array length.
     */
    public static long parseLong(byte[] element, int offset) {
        return UnsafeManager.INSTANCE.parseLong(element, offset);
    }

    /**
     * Folds a key into one long by summing its 8-byte words read in native order, then adding the
     * trailing 1 to 7 bytes as one more word. Because it is a sum, different keys can map to the
     * same value.
     */
    public static long mapKey(byte[] theKey) {
        long newKey = 0;
        int p;
        // Stops once fewer than 8 bytes remain; e.g. a 19-byte key adds the words at 0 and 8,
        // leaving 3 tail bytes.
        for (p = 0; p <= theKey.length - Long.BYTES; p += Long.BYTES) {
            newKey += parseLong(theKey, p);
        }
        int remaining = theKey.length - p;
        long n = 0;
        switch (remaining) {
            case 7: n |=  (((long)theKey[p++]) << 56); // no break
            case 6: n |=  (((long)theKey[p++]) << 48); // no break
            case 5: n |=  (((long)theKey[p++]) << 40); // no break
            case 4: n |=  (((long)theKey[p++]) << 32); // no break
            case 3: n |= ((long)(theKey[p++] << 24)); // no break
            case 2: n |= ((long)(theKey[p++] << 16)); // no break
            case 1: n |= ((long)theKey[p]); // no break
        }
        newKey += n;

        return newKey;
    }

    public static void main(String ...args) throws Exception {
        byte[] value = new byte[8];
        Arrays.fill(value, (byte)0xff);
        byte[] copy = Arrays.copyOf(value, value.length);
        copy[copy.length - 1] = (byte)0xfc;
        System.out.println(BytesUtils.compare(value, copy));
     }

    /**
     * Orders by unsigned bytes; when one array is a prefix of the other, the shorter sorts first.
     */
    public static Comparator<byte[]> unsafeComparator() {
        return UnsafeManager.INSTANCE;
    }

    /**
     * Unsafe based compare and parseLong
     */
    @SuppressWarnings("all")
    enum UnsafeManager implements Comparator<byte[]> {

        INSTANCE;

        /**
         * On big-endian hardware, comparing a word as an unsigned long gives the same order as
         * comparing its bytes.
         */
        static final boolean BIG_ENDIAN = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
        static final Unsafe theUnsafe;

        /**
         * The offset to the first element in a byte array.
         */
        static final int BYTE_ARRAY_BASE_OFFSET;

        static {
            theUnsafe = UnsafeUtil.UNSAFE;
            BYTE_ARRAY_BASE_OFFSET = theUnsafe.arrayBaseOffset(byte[].class);

            // sanity check - this should never fail
            if (theUnsafe.arrayIndexScale(byte[].class) != 1) {
                // Addresses are computed as base + index, which needs exactly one byte per array
                // element.
                throw new AssertionError();
            }
        }

        public long parseLong(byte[] left, int i) {
            return theUnsafe.getLong(left, BYTE_ARRAY_BASE_OFFSET + i);
        }

        /**
         * Orders by unsigned bytes, 8 at a time, then byte by byte for the last length % 8. Both
         * arrays must hold at least length bytes.
         */
        public int compare(byte[] left, byte[] right, int length) {
            assert left.length >= length : "Insufficient left bytes!";
            assert right.length >= length : "Insufficient right bytes!";

            int minWords = length / Long.BYTES;

            for (int i = 0; i < minWords * Long.BYTES; i += Long.BYTES) {
                long lw = theUnsafe.getLong(left, BYTE_ARRAY_BASE_OFFSET + i);
                long rw = theUnsafe.getLong(right, BYTE_ARRAY_BASE_OFFSET + i);
                long diff = lw ^ rw;

                if (diff != 0) {
                    if (BIG_ENDIAN) {
                        return UnsignedLongs.compare(lw, rw);
                    }

                    // Use binary search
                    int n = 0;
                    int y;
                    // On little-endian hardware the first differing array byte is the lowest
                    // nonzero byte of diff, and n becomes its bit shift. E.g. diff 0x00FF0000: the
                    // low half is nonzero, x << 16 is zero so n = 16, which is byte index 2.
                    int x = (int) diff;
                    if (x == 0) {
                        x = (int) (diff >>> 32);
                        n = 32;
                    }

                    y = x << 16;
                    if (y == 0) {
                        n += 16;
                    }
                    else {
                        x = y;
                    }

                    y = x << 8;
                    if (y == 0) {
                        n += 8;
                    }

                    // Returns the unsigned byte difference, anywhere in -255..255, not just -1, 0
                    // or 1.
                    return (int) (((lw >>> n) & 0xFFL) - ((rw >>> n) & 0xFFL));
                }
            }

            // The epilogue to cover the last (length % 8) elements.
            for (int i = minWords * Long.BYTES; i < length; i++) {
                int result = UnsignedBytes.compare(left[i], right[i]);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }

        @Override
        public int compare(byte[] left, byte[] right) {
            // Lexicographic order: a shorter array that is a prefix of the longer one sorts first.
            int c = compare(left, right, Math.min(left.length, right.length));
            if (c != 0) {
                return c;
            }
            return left.length - right.length;
        }
    }
}

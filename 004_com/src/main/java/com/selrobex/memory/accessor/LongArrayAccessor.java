package com.selrobex.memory.accessor;

import com.selrobex.memory.util.Utilities;

/**
 * Singleton class used to read and write off of a long[] resource. Mainly abstracts the process of
 * collecting the correct bytes from the long[] in order to abstract the memory block away from the
 * user.
 */
public class LongArrayAccessor implements ByteAccessor<long[]> {

    /**
     * Single shared instance; the class keeps only static state.
     */
    public static final LongArrayAccessor INSTANCE = new LongArrayAccessor();

    private LongArrayAccessor() {

    }

    /**
     * To grab the correct byte from within a long value the following method do bit operations rather
     * then mathematical operations. Because of the integer sizes involved when extracting a long
     * value from the correct index casting the int value into a long would expand the int's bits
     * through sign extension. All methods work off powers of two exclusively.
     *
     * <br /><br />
     *
     * When returning a byte any push or pop will cause the byte to be sign extensioned as well. A
     * byte of 1xxx xxxx will be converted to a byte of 1111 1111 unless given explicit handling.
     * Because of this simple shift cannot be performed here.
     * Instead when the bits are shift to the right the result will then be logically and'd
     * with 1111 1111 = 255 = 11111111 in binary
     */
    @Override
    public byte getByte(final long[] theResource, final long theOffset) {
        // Worked example for offset 13: element 13 >> 3 = 1, byte 13 & 7 = 5, bit shift 5 * 8 =
        // 40.
        final int aLongIndex = Utilities.divideLongPowerOfTwoAsInt(theOffset, 3); // aLongIndex = theOffset / 8;
        final int aBytePosition = Utilities.maskLongPowerOfTwoAsInt(theOffset, longMask);
        final int aBitsPosition = Utilities.multiplyIntPowerOfTwoAsInt(aBytePosition, 3); // aBitsPosition = aBytePosition * 8

        // Shifting right by the bit position brings the wanted byte to the bottom, so byte 0 is
        // the lowest byte of the long.
        return Utilities.divideLongPowerOfTwoAsByte(theResource[aLongIndex], aBitsPosition);
    }

    /**
     * The low three bits of an offset pick one of the 8 bytes in a long.
     */
    private static final int longMask = 7;

    /**
     * To execute a write on a specified long resource to the correct byte required specific bit
     * manipulation. The byte required modification is required to have its bits set to 0 so that
     * the or operation can be executed. Because of this a correctly masked value of zeroing out
     * the specific byte can be obtained by 1111 1111 0000 0000
     *
     * <br /><br />
     *
     * A bitwise not on 0000 0000 1111 1111 would result in 1111 1111 0000 0000. Therefore shifting
     * a value of 255 (0000 0000 1111 1111) to its correct position and bitwise not it would
     * result in a mask value of 1111 1111 0000 0000 and can then be used in a and operation
     * to ensure that the correct byte has its bits set to zero.
     */
    @Override
    public void putByte(final long[] theResource, final long theOffset, final byte theValue) {

        // Same index, byte and shift arithmetic as getByte, so a put at an offset is read back by
        // a get at that offset.
        final int aLongIndex = Utilities.divideLongPowerOfTwoAsInt(theOffset, 3); // aLongIndex  = theOffset / 8;
        final int aBytePosition = Utilities.maskLongPowerOfTwoAsInt(theOffset, longMask);
        final int aBitsPosition = Utilities.multiplyIntPowerOfTwoAsInt(aBytePosition, 3); // aBitsPosition = aBytePosition * 8

        // & binds tighter than |, so this is (old & mask) | value. With shift 40 the mask is
        // ~(0xFF << 40), which keeps every byte but byte 5. The shifted value must carry only its
        // own 8 bits, or the OR would also set higher bytes.
        theResource[aLongIndex] = theResource[aLongIndex] // longIndex = longIndex & ~(255 << bits)
                & ~Utilities.multiplyIntPowerOfTwoAsLong(255, aBitsPosition) // & ~(255 * 2^bitsPosition)
                | Utilities.multiplyBytePowerOfTwoAsLong(theValue, aBitsPosition); // | (theValue * 2^bitsPosition)
    }
}

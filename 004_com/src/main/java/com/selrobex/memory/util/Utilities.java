package com.selrobex.memory.util;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.sort.LongComparator;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * Arithmetic on powers of two and other small helpers of the memory structures. The "power of two"
 * operations take the exponent (e.g. 3 for 8) and work by shifts and masks; positions in a block
 * chain split into a block index (the high bits) and an offset in the block (the low bits).
 */
public final class Utilities {
    /**
     * Stands for "no index": no partition, no released element, no length.
     */
    public static final int DUMMY_INDEX = -1;

    /**
     * The long just above {@link Long#MIN_VALUE}; a marker value in slots that hold negated addresses.
     */
    public static final long PRE_MIN_LONG_VALUE = Long.MIN_VALUE + 1;

    private Utilities() {
        throw new AssertionError("no instances");
    }

    /**
     * Returns the given throwable as an unchecked exception for the caller to throw: runtime
     * exceptions and errors as they are, an IOException wrapped in an {@link UncheckedIOException},
     * any other one wrapped in a {@link RuntimeException}.
     */
    public static RuntimeException rethrow(final Throwable theThrowable) {
        Throwables.throwIfUnchecked(theThrowable);
        if (theThrowable instanceof IOException) {
            return new UncheckedIOException((IOException) theThrowable);
        }
        return new RuntimeException(theThrowable);
    }

    /**
     * @return the given comparator, or the natural order of longs if it is null
     */
    public static LongComparator getComparator(final LongComparator theComparator) {
        return theComparator == null ? LongComparator.DEFAULT : theComparator;
    }

    public static byte toByte(final boolean theValue) {
        return theValue ? (byte) 1 : (byte) 0;
    }

    public static boolean toBoolean(final byte theValue) {
        return theValue != 0;
    }

    public static boolean isPositivePowerOfTwo(final long theValue) {
        return theValue > 0 && (theValue & (theValue - 1)) == 0;
    }

    /**
     * @return the floor of the base 2 logarithm of a positive value, e.g. 15 for 32768 and for 40000; -1 for 0 (the
     * hash tables' partition count takes log2(keys / slots per block) + 1 as its power of two: one partition for
     * fewer keys than a block holds)
     */
    public static int log2(final long theValue) {
        if (theValue < 0) {
            throw new IllegalArgumentException("log2 of a non-positive value: " + theValue);
        }
        return 63 - Long.numberOfLeadingZeros(theValue);
    }

    public static long multiplyLongPowerOfTwoAsLong(final long theValue, final int thePower) {
        return theValue << thePower;
    }

    public static long multiplyIntPowerOfTwoAsLong(final int theValue, final int thePower) {
        return ((long) theValue) << thePower;
    }

    public static int multiplyIntPowerOfTwoAsInt(final int theValue, final int thePower) {
        return theValue << thePower;
    }

    /**
     * @return the byte's 8 bits, unsigned, shifted left by the power; e.g. (byte) 0x80 and 8 give 0x8000
     */
    public static long multiplyBytePowerOfTwoAsLong(final byte theValue, final int thePower) {
        return ((long) (theValue & 0xFF)) << thePower;
    }

    public static long divideLongPowerOfTwoAsLong(final long theValue, final int thePower) {
        return theValue >> thePower;
    }

    public static int divideLongPowerOfTwoAsInt(final long theValue, final int thePower) {
        return (int) (theValue >> thePower);
    }

    public static int divideIntPowerOfTwoAsInt(final int theValue, final int thePower) {
        return theValue >> thePower;
    }

    /**
     * @return the low 8 bits of the value shifted right by the power: the byte at that bit position
     */
    public static byte divideLongPowerOfTwoAsByte(final long theValue, final int thePower) {
        return (byte) ((theValue >>> thePower) & 0xFF);
    }

    public static int maskLongPowerOfTwoAsInt(final long theValue, final long theMask) {
        return (int) (theValue & theMask);
    }

    public static long maskLongPowerOfTwoAsLong(final long theValue, final long theMask) {
        return theValue & theMask;
    }

    public static int maskIntPowerOfTwoAsInt(final int theValue, final int theMask) {
        return theValue & theMask;
    }

    /**
     * @param theDivisor a power of two, e.g. 8
     * @return the remainder of the value divided by the divisor
     */
    public static long modPowerOfTwo(final long theValue, final long theDivisor) {
        return theValue & (theDivisor - 1);
    }

    /**
     * @return the index of the block a position falls in
     */
    public static int getIndex(final long theAddress, final int theBlockSizeBitPosition) {
        return (int) (theAddress >>> theBlockSizeBitPosition);
    }

    /**
     * @return the offset of a position in its block
     */
    public static int getOffset(final long theAddress, final int theBlockSizeMask) {
        return (int) (theAddress & theBlockSizeMask);
    }

    /**
     * @return the position of the given offset in the given block; the inverse of {@link #getIndex} and {@link #getOffset}
     */
    public static long calculateAddress(final int theBlockIndex, final int theOffset, final int theBlockSizeBitPosition) {
        return (((long) theBlockIndex) << theBlockSizeBitPosition) + theOffset;
    }

    /**
     * Rewind the reader to its start.
     */
    public static void resetByteReader(final ByteReader theReader) {
        try {
            theReader.setPosition(0L);
        }
        catch (IOException theE) {
            throw rethrow(theE);
        }
    }

    /**
     * @return an array of at least the given length, the given one if it is long enough, whose first
     * {@code theLength} elements are set to the value
     */
    public static int[] ensureArray(final int theLength, final int[] theArray, final int theValue) {
        final int[] aArray = theArray == null || theArray.length < theLength ? new int[theLength] : theArray;
        Arrays.fill(aArray, 0, theLength, theValue);
        return aArray;
    }

    public static long[] ensureArray(final int theLength, final long[] theArray, final long theValue) {
        final long[] aArray = theArray == null || theArray.length < theLength ? new long[theLength] : theArray;
        Arrays.fill(aArray, 0, theLength, theValue);
        return aArray;
    }

    /**
     * @return an array of at least the given length, the given one if it is long enough, with its
     * first {@code theLength} elements cleared
     */
    public static MemoryBlock[] ensureArray(final int theLength, final MemoryBlock[] theArray) {
        final MemoryBlock[] aArray = theArray == null || theArray.length < theLength ? new MemoryBlock[theLength] : theArray;
        Arrays.fill(aArray, 0, theLength, null);
        return aArray;
    }

    /**
     * Copy bytes from positions of one block chain to positions of another (or the same) one. The
     * copy goes in pieces that stay within one source and one target block.
     */
    public static void copyMemory(final long theSourcePosition,
                                  final long theTargetPosition,
                                  final long theBytesCount,
                                  final MemoryBlockChain theSource,
                                  final MemoryBlockChain theTarget,
                                  final int theBlockSizeMask,
                                  final int theBlockSizeBitPosition,
                                  final int theBlockSize) {
        long aSource = theSourcePosition;
        long aTarget = theTargetPosition;
        long aRemaining = theBytesCount;
        while (aRemaining > 0) {
            final int aSourceOffset = getOffset(aSource, theBlockSizeMask);
            final int aTargetOffset = getOffset(aTarget, theBlockSizeMask);
            final int aLength = (int) Math.min(aRemaining, Math.min(theBlockSize - aSourceOffset, theBlockSize - aTargetOffset));

            final MemoryBlock aSourceBlock = theSource.get(getIndex(aSource, theBlockSizeBitPosition));
            final MemoryBlock aTargetBlock = theTarget.get(getIndex(aTarget, theBlockSizeBitPosition));
            if (aSourceBlock == aTargetBlock) {
                aTargetBlock.copyMemory(aSourceOffset, aTargetOffset, aLength);
            }
            else {
                aTargetBlock.copyFromMemoryBlock(aSourceBlock, aSourceOffset, aTargetOffset, aLength);
            }

            aSource += aLength;
            aTarget += aLength;
            aRemaining -= aLength;
        }
    }
}

/*
 * Static helpers for partitioned hash tables. They size the partition count from a key estimate,
 * capped by available memory, and map int hash codes to partition indices. calculateLongPartition
 * first mixes a long value with a Jenkins-style hash before taking its partition index. Other
 * helpers decide whether a resize may run given spilled data, and write markers into partition
 * slots derived from negated segment addresses.
 */
package com.selrobex.memory.structure.impl.tape.addressing.hashtape.impl;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.HashTableContext;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.MemoryHashTape;
import com.selrobex.memory.structure.openaddressing.OpenAddressingTable;
import com.selrobex.memory.util.Utilities;

public final class HashTableUtil {
    public static final float RESIZE_LOAD_FACTOR = 2;

    public static final int DEFAULT_PARTITIONS_COUNT = 1;
    /**
     * Upper bound of 32768 partitions, applied to both memory-based and key-based estimates.
     */
    public static final int MAX_PARTITIONS_COUNT = 1 << 15;

    private HashTableUtil() {
    }

    private static int calculatePartitionCountBasedOnMemory(final MemoryContext theMemoryContext,
                                                     final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        final long aAvailableMemory = theMemoryContext.getAvailableMemory(theMemoryTypeUsageStrategy);

        // With at least 2^31 bytes available and blocks of at most 131072 bytes, the maximum count
        // is used at once.
        if (aAvailableMemory >= (256L << 23) && theMemoryContext.getBlockSize() <= (128*1024)) {
            return MAX_PARTITIONS_COUNT;
        }

        // Otherwise the exponent grows with the base-2 logarithm of available memory, and the
        // resulting power of two is capped at MAX_PARTITIONS_COUNT.
        int aResultLogarithm = (Utilities.divideLongPowerOfTwoAsInt(Utilities.log2(aAvailableMemory), 2)) + 1;

        aResultLogarithm = Math.min(Utilities.multiplyIntPowerOfTwoAsInt(DEFAULT_PARTITIONS_COUNT, aResultLogarithm),
                MAX_PARTITIONS_COUNT);

        return aResultLogarithm;
    }

    /**
     * Method calculatePartitionCount calculates default partition count
     *
     * @param theMemoryContext a memory context
     * @param theMemoryTypeUsageStrategy a memory type usage strategy
     * @param theEstimatedKeysCount a keys count estimation
     * @param theOpenAddressingSlotSize an open addressing slot size
     * @return int a partition count estimation
     */
    public static int calculatePartitionCount(final MemoryContext theMemoryContext,
                                              final MemoryTypeUsageStrategy theMemoryTypeUsageStrategy,
                                              final int theEstimatedKeysCount,
                                              final int theOpenAddressingSlotSize) {
        final int aMemoryBasedPartitionCount = calculatePartitionCountBasedOnMemory(theMemoryContext, theMemoryTypeUsageStrategy);

        // A non-positive estimate gives a single partition regardless of memory.
        if (theEstimatedKeysCount <= 0) {
            return DEFAULT_PARTITIONS_COUNT;
        }

        final int aMaxSlotsPerBlock = (int) ((theMemoryContext.getBlockSize() / theOpenAddressingSlotSize) * 1.0F);
        // The count is a power of two derived from how many blocks of slots the estimated keys
        // fill, then clamped between 1 and the memory-based limit.
        int aPartitionCount = Utilities.multiplyIntPowerOfTwoAsInt(DEFAULT_PARTITIONS_COUNT,
                Utilities.log2(theEstimatedKeysCount / aMaxSlotsPerBlock) + 1);

        return Math.max(Math.min(aPartitionCount, aMemoryBasedPartitionCount), DEFAULT_PARTITIONS_COUNT);
    }

    public static int calculateIntPartition(int thePartitionHashCode, final int thePartitionCount) {
        // Zero partitions would make the remainder divide by zero, so index 0 is returned instead.
        if (thePartitionCount == 0) {
            return 0;
        }

        // The remainder keeps the hash's sign, so abs maps it into range: for example, -13 % 8 =
        // -5, which becomes index 5.
        return Math.abs(thePartitionHashCode % thePartitionCount);
    }

    public static int calculateLongPartition(final long theValue, int aPartitionCount) {
        final long aPartitionHash = jenkinsHash(theValue);
        return aPartitionCount > 0 ? (int) (Math.abs(aPartitionHash) % aPartitionCount) : 0;
    }

    /**
     * Method resizeHashTable resizes hash table
     *
     * @param thePartitionsArea  a tapeArea
     * @param theMemoryBlockChain a memory block chain
     * @param theMemoryHashTape  a memoryHashTape.
     * @mutated theMemoryHashTape.
     * @return boolean operation status.
     */
    public static <M extends OpenAddressingTable<MemoryBlock>, H extends HashTableContext>
    boolean resizeHashTable(final PartitionsArea thePartitionsArea,
                            final MemoryBlockChain theMemoryBlockChain,
                            final MemoryHashTape<M, H> theMemoryHashTape) {
        // An empty area may always resize; otherwise a resize runs only when the chain has spilled
        // no bytes.
        if (thePartitionsArea.isEmpty()) {
            return theMemoryHashTape.resize();
        }

        return theMemoryBlockChain.getTotalSpilledBytes() <= 0 && theMemoryHashTape.resize();
    }

    public static void markPartitionSlot(final MemoryBlock thePartition,
                                         final long theSlotCellAddress,
                                         final long theSegmentAddress) {
        final long aNegativeSegmentAddress = (-theSegmentAddress);

        // A segment address of 1 gets its own marker; other positive addresses are stored negated,
        // and zero or negative ones become Long.MIN_VALUE.
        if (aNegativeSegmentAddress == -1) {
            thePartition.putLong(theSlotCellAddress, Utilities.PRE_MIN_LONG_VALUE);
        } else if (theSegmentAddress > 0) {
            thePartition.putLong(theSlotCellAddress, (-theSegmentAddress));
        } else {
            thePartition.putLong(theSlotCellAddress, Long.MIN_VALUE);
        }
    }

    private static long rot(final int x, final int distance) {
        // Rotates the 32-bit value left by the given distance; callers pass distances from 4 to
        // 25.
        return ((x << distance) | (x >>> (32 - distance)));
    }

    private static long jenkinsHash(final long theValue) {
        // initial value plus the 8-byte key length
        int a = 0xdeadbeef + 8,
                b = 0xdeadbeef + 8,
                c = 0xdeadbeef + 8;

        // The four high bytes go into b and the four low bytes into a, each sign-extended by the
        // byte cast before shifting.
        b += (byte) (theValue >> 56) << 24;
        b += (byte) (theValue >> 48) << 16;
        b += (byte) (theValue >> 40) << 8;
        b += (byte) (theValue >> 32);
        a += (byte) (theValue >> 24) << 24;
        a += (byte) (theValue >> 16) << 16;
        a += (byte) (theValue >> 8) << 8;
        a += (byte) theValue;

        // The rounds of xor, subtract and rotate spread every input bit over all three words.
        c ^= b;
        c -= rot(b, 14);
        a ^= c;
        a -= rot(c, 11);
        b ^= a;
        b -= rot(a, 25);
        c ^= b;
        c -= rot(b, 16);
        a ^= c;
        a -= rot(c, 4);
        b ^= a;
        b -= rot(a, 14);
        c ^= b;
        c -= rot(b, 24);

        // Joins c as the low 32 bits with b as the high 32 bits into one long hash.
        return (c & 0xFFFFFFFFL) | ((long) b << 32);
    }
}

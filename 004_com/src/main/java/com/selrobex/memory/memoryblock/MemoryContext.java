/*
 * Builds a heap pool and a native pool of same-sized blocks and routes calls to one or both of
 * them by memory type or usage strategy. The block size must be a positive power of two no larger
 * than 1 GiB, which also lets it be given as a mask and a shift. allocateLocalBlocks fills the
 * calling thread's local pools all-or-nothing, falling back to a second memory type when the first
 * runs short. releaseLocalBlocks and dispose hand the blocks back. It also carries a spill
 * directory and a maximum spill file length.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.Files2;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.google.common.base.Preconditions;

import java.io.File;

/**
 * Holds all config variables of memory subsystem.
 */
public final class MemoryContext implements Disposable {
    private final int mBlockSize;
    /**
     * Example: block size 32768 gives mask 32767 and log2 15, so for a position p, p & mask equals
     * p % 32768 and p >> 15 equals p / 32768.
     */
    private final int mBlockSizeLog2;
    private final int mBlockSizeMask;
    private final boolean mUseBigEndian;
    private final MemoryBlockPool mHeapMemoryBlockPool;
    private final MemoryBlockPool mNativeMemoryBlockPool;
    private final File mSpillingDirectory;
    private final long mMaxSpillingFileLength;

    public MemoryContext(final MemoryPool theHeapMemoryPool,
                         final MemoryPool theNativeMemoryPool,
                         final int theBlockSize,
                         final boolean theAllocateImmediately) {

        // Defaults the spill directory to the temporary directory and the maximum spill file
        // length to 1024 * 1024 * 1024 = 1073741824.
        this(
                theHeapMemoryPool,
                theNativeMemoryPool,
                theBlockSize,
                theAllocateImmediately,
                Files2.tmpDir().toFile(), 1024 * 1024 * 1024);
    }

    public MemoryContext(final MemoryPool theHeapMemoryPool,
                         final MemoryPool theNativeMemoryPool,
                         final int theBlockSize,
                         final boolean theAllocateImmediately,
                         final File theSpillingDir,
                         long theMaxSpillingFileLength) {
        Preconditions.checkArgument(Utilities.isPositivePowerOfTwo(theBlockSize));
        Preconditions.checkArgument(theBlockSize <= 1024 * 1024 * 1024, "Block's size can't exceeds 1 Gigabyte");


        this.mBlockSize = theBlockSize;
        this.mBlockSizeMask = theBlockSize - 1;
        // Must be set before the pools are created, because createMemoryBlockPool reads this
        // field; if set later, both pools would get false.
        this.mUseBigEndian = ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN;
        this.mBlockSizeLog2 = Utilities.log2(theBlockSize);
        this.mHeapMemoryBlockPool = createMemoryBlockPool(theHeapMemoryPool, theBlockSize, theAllocateImmediately);
        this.mNativeMemoryBlockPool = createMemoryBlockPool(theNativeMemoryPool, theBlockSize, theAllocateImmediately);
        this.mSpillingDirectory = theSpillingDir;
        this.mMaxSpillingFileLength = theMaxSpillingFileLength;

        // These checks run only with assertions enabled; otherwise any directory, including null,
        // is accepted.
        assert mSpillingDirectory != null : "spillingDirectory shouldn't be null";
        assert mSpillingDirectory.exists() && mSpillingDirectory.isDirectory() && mSpillingDirectory.canWrite() : "Invalid spill directory " + mSpillingDirectory.getAbsolutePath();

        Disposables.markCreated(this);
    }

    public File getSpillingDirectory() {
        return mSpillingDirectory;
    }

    public long getMaxSpillingFileLength() {
        return mMaxSpillingFileLength;
    }

    public MemoryBlockPool getMemoryBlockPool(MemoryType theMemoryType) {
        switch (theMemoryType) {
            case HEAP: return mHeapMemoryBlockPool;
            case NATIVE: return mNativeMemoryBlockPool;
        }
        // Reached only for a memory type not handled by the cases above.
        throw new IllegalStateException("Unknown memoryType " + theMemoryType);
    }

    public long getAvailableMemory(MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        switch (theMemoryTypeUsageStrategy) {
            case HEAP: return mHeapMemoryBlockPool.getAvailableMemory();
            case NATIVE: return mNativeMemoryBlockPool.getAvailableMemory();
            // Any strategy other than HEAP and NATIVE counts both pools.
            default:
                return mHeapMemoryBlockPool.getAvailableMemory() +
                        mNativeMemoryBlockPool.getAvailableMemory();
        }
    }

    public long getTotal(MemoryTypeUsageStrategy theMemoryTypeUsageStrategy) {
        switch (theMemoryTypeUsageStrategy) {
            case HEAP: return mHeapMemoryBlockPool.getTotal();
            case NATIVE:  return mNativeMemoryBlockPool.getTotal();
        }

        return mHeapMemoryBlockPool.getTotal() +
                mNativeMemoryBlockPool.getTotal();
    }

    public int getBlockSize() {
        return mBlockSize;
    }


    public boolean isUseBigEndian() {
        return mUseBigEndian;
    }

    public int getBlockSizeMask() {
        return mBlockSizeMask;
    }

    public int getBlockSizeBitPosition() {
        return mBlockSizeLog2;
    }

    /**
     * Returns theNumberOfBlocks once the thread's local pools hold the full count. Otherwise every
     * block this call obtained is released and the smaller count is returned, so callers detect
     * failure by comparing with the request. Example: asking for 10 when the current pool yields 6
     * and the next yields 3 releases all 9 and returns 9.
     */
    public int allocateLocalBlocks(MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, int theNumberOfBlocks) {
        final MemoryType aCurrentMemoryType =  theMemoryTypeUsageStrategy.getCurrentMemoryType();
        MemoryBlockPool aCurrentMemoryBlockPool = getMemoryBlockPool(aCurrentMemoryType);
        final int aCurrentAllocatedBlockNumber = aCurrentMemoryBlockPool.allocateLocalBlocks(theNumberOfBlocks);
        if (aCurrentAllocatedBlockNumber < theNumberOfBlocks) {
            final MemoryType aNextMemoryType = theMemoryTypeUsageStrategy.getNextMemoryType();
            if (aNextMemoryType == null) {
                // With no fallback type, the partial batch goes back to the shared queue.
                aCurrentMemoryBlockPool.releaseLocalBlocks(aCurrentAllocatedBlockNumber);
                return aCurrentAllocatedBlockNumber;
            } else {
                final MemoryBlockPool aNextMemoryBlockPool = getMemoryBlockPool(aNextMemoryType);
                // The fallback pool is asked for the full count, not only the shortfall, so on
                // success the two pools together may hold more than requested.
                final int aNextAllocatedBlockNumber = aNextMemoryBlockPool.allocateLocalBlocks(theNumberOfBlocks);
                if (aCurrentAllocatedBlockNumber + aNextAllocatedBlockNumber < theNumberOfBlocks) {
                    aNextMemoryBlockPool.releaseLocalBlocks(aNextAllocatedBlockNumber);
                    aCurrentMemoryBlockPool.releaseLocalBlocks(aCurrentAllocatedBlockNumber);

                    return (aCurrentAllocatedBlockNumber + aNextAllocatedBlockNumber);
                }
            }
        }
        return theNumberOfBlocks;
    }

    public void releaseLocalBlocks() {
        mHeapMemoryBlockPool.releaseLocalBlocks();
        mNativeMemoryBlockPool.releaseLocalBlocks();
    }

    @Override
    public void dispose() {
        Disposables.markReleased(this);

        releaseLocalBlocks();
        mHeapMemoryBlockPool.dispose();
        mNativeMemoryBlockPool.dispose();
    }

    /**
     * The parameter name says heap, but this builds the native pool as well.
     */
    private MemoryBlockPool createMemoryBlockPool(MemoryPool theHeapMemoryPool, int theBlockSize, boolean theAllocateImmediately) {
        return new MemoryBlockPool(theBlockSize,
                mUseBigEndian,
                theHeapMemoryPool,
                theAllocateImmediately);
    }
}

/*
 * Sorts 16-byte slots by two long keys whose byte offsets come from a DoubleLongSortOrder.
 * readCurrent caches both pivot longs. compare splits each slot's address into a block index and
 * an in-block offset using the memory context, reads the first key, and compares it with the first
 * comparator. Only when that ties and the second offset is non-negative does it compare the second
 * key with the second comparator. initSorter has to run before sorting so the offsets are set.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.DoubleLongSorterInitiator;
import com.selrobex.memory.util.Utilities;

public final class DoubleLongQuickSorter extends BaseMultipleLongPower2BaseQuickSorter<DoubleLongSortOrder>
        implements DoubleLongSorterInitiator {
    private int mOffset;
    private int mOffset1;

    private int mRealOffset1;
    private long mPivotLongValue;

    private long mPivotLongValue1;
    /**
     * Both comparators default to natural long order until initComparator or initComparator2
     * replaces them.
     */
    private LongComparator mLongComparator = Long::compare;

    private LongComparator mLongComparator2 = Long::compare;

    private final MemoryContext mMemoryContext;

    public DoubleLongQuickSorter(MemoryContext theMemoryContext) {
        // 16-byte slots, with 4 as the matching power-of-two bit position.
        super(16, 4);
        mMemoryContext = theMemoryContext;
    }

    @Override
    protected int compare(long theIndex) {
        long aAddress = addressOfIndex(theIndex);
        // The block index and offset come from the context's block size bit position and mask, the
        // same split that readCurrent uses.
        int aBlockIndex = Utilities.getIndex(aAddress, mMemoryContext.getBlockSizeBitPosition());
        int aOffset = Utilities.getOffset(aAddress, mMemoryContext.getBlockSizeMask());
        MemoryBlock aMemoryBlock = mSourceAccessor.getAccessor().get().get(aBlockIndex);
        int aComp = mLongComparator.compare(aMemoryBlock.getLong(aOffset + mOffset), mPivotLongValue);
        if (aComp == 0) {
            int aOffset1 = mOffset1;
            // A negative mOffset1 means there is no second key, so a first-key tie stays 0.
            if (aOffset1 >= 0) {
                aComp = mLongComparator2.compare(aMemoryBlock.getLong(aOffset + aOffset1), mPivotLongValue1);
            }
        }
        return aComp;
    }

    @Override
    protected void readCurrent(long theIndex) {
        long aAddress = addressOfIndex(theIndex);
        int aBlockIndex = Utilities.getIndex(aAddress, mMemoryContext.getBlockSizeBitPosition());
        int aOffset = Utilities.getOffset(aAddress, mMemoryContext.getBlockSizeMask());
        MemoryBlock aMemoryBlock = mSourceAccessor.getAccessor().get().get(aBlockIndex);
        mPivotLongValue = aMemoryBlock.getLong(aOffset + mOffset);
        // The second pivot long is read at mRealOffset1, not mOffset1, and it is read whether or
        // not a second key will be compared.
        mPivotLongValue1 = aMemoryBlock.getLong(aOffset + mRealOffset1);
    }

    @Override
    public void initSorter(SortOrder theDirection, DoubleLongSortOrder theSortOrder) {
        super.initSorter(theDirection, theSortOrder);
        mOffset = theSortOrder.getOffset();
        mOffset1 = theSortOrder.getOffset1();
        mRealOffset1 = theSortOrder.getRealOffset1();
    }

    @Override
    public void initComparator2(LongComparator theComparator) {
        // The comparator passes through Utilities.getComparator before it is stored, the same as
        // in initComparator.
        mLongComparator2 = Utilities.getComparator(theComparator);
    }

    @Override
    public void initComparator(LongComparator theComparator) {
        mLongComparator = Utilities.getComparator(theComparator);
    }
}

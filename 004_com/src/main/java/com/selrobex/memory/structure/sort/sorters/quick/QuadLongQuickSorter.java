/*
 * Quicksorts fixed 32-byte records by up to four long keys, comparing each record with a cached
 * pivot one key at a time. Callers run initSorter to set the key offsets, and may call the
 * initComparator methods to replace the default ascending Long::compare for each key. After that,
 * readCurrent caches a pivot's keys and each compare call checks one record against that pivot. A
 * record address from addressOfIndex is split into a block index and an in-block offset through
 * the MemoryContext, and all four keys are read from that one MemoryBlock.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.QuadLongSorterInitiator;
import com.selrobex.memory.util.Utilities;

public final class QuadLongQuickSorter extends BaseMultipleLongPower2BaseQuickSorter<QuadLongSortOrder> implements QuadLongSorterInitiator {

    /**
     * Byte offsets of the keys within a record. A negative mOffset3 switches the fourth key off in
     * compare, while mRealOffset3 is where readCurrent always reads the fourth pivot value.
     */
    private int mOffset;
    private int mOffset1;
    private int mOffset2;
    private int mOffset3;
    private int mRealOffset3;

    /**
     * Key values of the pivot record, filled by readCurrent and read by compare; they hold until
     * the next readCurrent call.
     */
    private long mPivotLongValue;
    private long mPivotLongValue1;
    private long mPivotLongValue2;
    private long mPivotLongValue3;

    private final MemoryContext mMemoryContext;
    /**
     * Each key compares in ascending numeric order until the matching initComparator call replaces
     * it.
     */
    private LongComparator mLongComparator = Long::compare;
    private LongComparator mLongComparator2 = Long::compare;
    private LongComparator mLongComparator3 = Long::compare;
    private LongComparator mLongComparator4 = Long::compare;

    public QuadLongQuickSorter(final MemoryContext theMemoryContext) {
        // The two arguments agree: 32 bytes holds four 8-byte longs, and 2^5 = 32.
        super(32, 5);
        mMemoryContext = theMemoryContext;
    }

    @Override
    protected int compare(final long theIndex) {
        final long aAddress = addressOfIndex(theIndex);
        // The context's block-size bit position and mask split the flat address into the block
        // holding the record and the byte offset inside it.
        final int aBlockIndex = Utilities.getIndex(aAddress, mMemoryContext.getBlockSizeBitPosition());
        final int aOffset = Utilities.getOffset(aAddress, mMemoryContext.getBlockSizeMask());
        final MemoryBlock aMemoryBlock = mSourceAccessor.getAccessor().get().get(aBlockIndex);
        // Later keys are read only when every earlier key ties with the pivot, so records are
        // ordered lexicographically; the sign is that of the record relative to the pivot.
        int aComp = mLongComparator.compare(aMemoryBlock.getLong(aOffset + mOffset), mPivotLongValue);
        if (aComp == 0) {
            aComp = mLongComparator2.compare(aMemoryBlock.getLong(aOffset + mOffset1), mPivotLongValue1);
            if (aComp == 0) {
                aComp = mLongComparator3.compare(aMemoryBlock.getLong(aOffset + mOffset2), mPivotLongValue2);
                if (aComp == 0) {
                    final int aOffset3 = mOffset3;
                    // With a negative mOffset3 only three keys take part, and the third key's
                    // result stands.
                    if (aOffset3 >= 0) {
                        aComp = mLongComparator4.compare(aMemoryBlock.getLong(aOffset + aOffset3), mPivotLongValue3);
                    }
                }
            }
        }
        return aComp;
    }

    @Override
    protected void readCurrent(final long theIndex) {
        final long aAddress = addressOfIndex(theIndex);
        final int aBlockIndex = Utilities.getIndex(aAddress, mMemoryContext.getBlockSizeBitPosition());
        final int aOffset = Utilities.getOffset(aAddress, mMemoryContext.getBlockSizeMask());
        final MemoryBlock aMemoryBlock = mSourceAccessor.getAccessor().get().get(aBlockIndex);
        mPivotLongValue = aMemoryBlock.getLong(aOffset + mOffset);
        mPivotLongValue1 = aMemoryBlock.getLong(aOffset + mOffset1);
        mPivotLongValue2 = aMemoryBlock.getLong(aOffset + mOffset2);
        // Reads at mRealOffset3 so a fourth value is loaded even when mOffset3 is negative;
        // compare then ignores it.
        mPivotLongValue3 = aMemoryBlock.getLong(aOffset + mRealOffset3);
    }

    @Override
    public void initSorter(final SortOrder theDirection, final QuadLongSortOrder theSortOrder) {
        // Must run before readCurrent and compare, because the offsets start at zero and every key
        // would otherwise read the record's first long.
        super.initSorter(theDirection, theSortOrder);
        mOffset = theSortOrder.getOffset();
        mOffset1 = theSortOrder.getOffset1();
        mOffset2 = theSortOrder.getOffset2();
        mOffset3 = theSortOrder.getOffset3();
        mRealOffset3 = theSortOrder.getRealOffset3();
    }

    @Override
    public void initComparator4(final LongComparator theComparator) {
        // Stored after passing through Utilities.getComparator; this comparator matters only while
        // mOffset3 is non-negative.
        this.mLongComparator4 = Utilities.getComparator(theComparator);
    }

    @Override
    public void initComparator3(final LongComparator theComparator) {
        this.mLongComparator3 = Utilities.getComparator(theComparator);
    }

    @Override
    public void initComparator2(final LongComparator theComparator) {
        this.mLongComparator2 = Utilities.getComparator(theComparator);
    }

    @Override
    public void initComparator(final LongComparator theComparator) {
        this.mLongComparator = Utilities.getComparator(theComparator);
    }

}

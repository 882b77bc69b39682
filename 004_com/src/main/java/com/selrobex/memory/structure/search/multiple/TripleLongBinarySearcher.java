/*
 * Binary search over 24-byte slots of three longs, ordered by two keys and an optional third.
 * search lays the three values into a scratch buffer at 0, 8 and 16 in the context's byte order
 * and reads the pivots back at the sort order's offsets. compare reads the same offsets from each
 * probed slot and checks the next key only on a tie. The offsets come from initSorter, which must
 * be called first.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.search.BaseBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public class TripleLongBinarySearcher extends BaseBinarySearcher implements TripleLongSortedArrayBinarySearcher {
    private int mOffset;
    private int mOffset1;
    /**
     * Offset of the third key. A negative value turns the third comparison off, leaving the first
     * two keys to decide.
     */
    private int mOffset2;
    private long mPivot;
    private long mPivot1;
    private long mPivot2;
    private final boolean mIsBigEndian;
    private LongComparator mLongComparator = Long::compare;
    private LongComparator mLongComparator2 = Long::compare;
    private LongComparator mLongComparator3 = Long::compare;
    private byte[] mBuffer;

    public TripleLongBinarySearcher(MemoryContext theMemoryContext) {
        // Twenty-four bytes mirror one slot, so the slot offsets index the buffer directly.
        mBuffer = new byte[24];
        mIsBigEndian = theMemoryContext.isUseBigEndian();
    }

    @Override
    protected int compare(long theSlotNumber) {
        try {
            // each slot holds three longs (24 bytes)
            long aPosition = theSlotNumber * 24L;
            mIndex.getSource().setPosition(aPosition + mOffset);
            int aComp = mLongComparator.compare(mPivot, mIndex.getSource().readLong());

            if (aComp == 0) {
                mIndex.getSource().setPosition(aPosition + mOffset1);
                aComp = mLongComparator2.compare(mPivot1, mIndex.getSource().readLong());

                // If both keys tie and the third key is off, this returns 0, so the slot counts as
                // a match.
                if (aComp == 0 && mOffset2 >= 0) {
                    mIndex.getSource().setPosition(aPosition + mOffset2);
                    aComp = mLongComparator3.compare(mPivot2, mIndex.getSource().readLong());
                }
            }

            return aComp;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long search(long theStartSlotNumber, long theLongValue, long theLongValue1, long theLongValue2, long theSlotCount, boolean theReturnIfOutOfRange) {
        boolean theUseBigEndian = mIsBigEndian;
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theLongValue, theUseBigEndian);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 8, theLongValue1, theUseBigEndian);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 16, theLongValue2, theUseBigEndian);

        mPivot = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, mOffset, theUseBigEndian);
        mPivot1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, mOffset1, theUseBigEndian);
        // When the third key is off, the pivot is set to 0, and compare does not read it in that
        // case.
        mPivot2 = mOffset2 >= 0 ? ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, mOffset2, theUseBigEndian) : 0L;

        return binarySearch(theStartSlotNumber, theSlotCount, theReturnIfOutOfRange, mBinarySlotComparator);
    }

    @Override
    public void initSorter(SortOrder theDirection, TripleLongSortOrder theSortOrder) {
        super.initSortOrder(theDirection);
        mOffset = theSortOrder.getOffset();
        mOffset1 = theSortOrder.getOffset1();
        mOffset2 = theSortOrder.getOffset2();
    }

    @Override
    public void initComparator3(LongComparator theComparator) {
        // Comparators pass through Utilities.getComparator before being stored, and are called
        // with the pivot first.
        mLongComparator3 = Utilities.getComparator(theComparator);
    }

    @Override
    public void initComparator2(LongComparator theComparator) {
        mLongComparator2 = Utilities.getComparator(theComparator);
    }

    @Override
    public void initComparator(LongComparator theComparator) {
        mLongComparator = Utilities.getComparator(theComparator);
    }
}

/*
 * Binary search over slots of two longs, ordered by one long and then, if enabled, by the other.
 * search writes both key values into a scratch buffer laid out like a slot and reads the pivots
 * back at the sort order's offsets. It then runs the inherited binarySearch, and compare reads the
 * same offsets from each probed slot. initSorter must run before search, because it supplies the
 * offsets both steps use.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.search.BaseBinarySearcher;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public class DoubleLongBinarySearcher extends BaseBinarySearcher implements DoubleLongSortedArrayBinarySearcher {

    private int mOffset;
    /**
     * Byte offset of the second key inside a slot. A negative value turns the second comparison
     * off, so the first key alone decides the order.
     */
    private int mOffset1;
    private long mPivot;
    private long mPivot1;
    private LongComparator mComparator = Long::compare;
    private LongComparator mComparator2 = Long::compare;
    private final boolean mIsBigEndian;
    private byte[] mBuffer;

    public DoubleLongBinarySearcher(MemoryContext theMemoryContext) {
        // Sixteen bytes match one slot, so the sort order's offsets index the buffer and a slot
        // alike.
        mBuffer = new byte[16];
        mIsBigEndian = theMemoryContext.isUseBigEndian();
    }

    @Override
    protected int compare(long theSlotNumber) {
        try {
            // each slot holds two longs (16 bytes)
            long aPosition = Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 4);
            mIndex.getSource().setPosition(aPosition + mOffset);
            int aComp = mComparator.compare(mPivot, mIndex.getSource().readLong());

            // Only a tie on the first key falls through to the second comparator. Each comparator
            // gets the pivot first and the slot value second.
            if (aComp == 0 && mOffset1 >= 0) {
                mIndex.getSource().setPosition(aPosition + mOffset1);
                aComp = mComparator2.compare(mPivot1, mIndex.getSource().readLong());
            }

            return aComp;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long search(long theStartSlotNumber, long theLongValue, long theLongValue1, long theSlotCount, boolean theReturnIfOutOfRange) {
        boolean theUseBigEndian = mIsBigEndian;
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theLongValue, theUseBigEndian);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 8, theLongValue1, theUseBigEndian);

        // Example: with offsets 8 and 0, mPivot becomes theLongValue1 and mPivot1 becomes
        // theLongValue, so the caller always passes values in slot layout order.
        mPivot = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, mOffset, theUseBigEndian);
        // With the second key off, mPivot1 keeps its earlier value, and compare never reads it
        // under the same test.
        if (mOffset1 >= 0) {
            mPivot1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, mOffset1, theUseBigEndian);
        }

        return binarySearch(theStartSlotNumber, theSlotCount, theReturnIfOutOfRange, mBinarySlotComparator);
    }

    @Override
    public void initSorter(SortOrder theDirection, DoubleLongSortOrder theSortOrder) {
        super.initSortOrder(theDirection);
        mOffset = theSortOrder.getOffset();
        mOffset1 = theSortOrder.getOffset1();
    }

    @Override
    public void initComparator2(LongComparator theComparator) {
        mComparator2 = theComparator;
    }

    @Override
    public void initComparator(LongComparator theComparator) {
        mComparator = theComparator;
    }
}

/*
 * Binary search over 32-byte slots of four longs, ordered by up to four keys in turn. search
 * writes the four values into a scratch buffer at 0, 8, 16 and 24 in the memory context's byte
 * order. It then reads the pivots back at the sort order's offsets, so values are matched to keys
 * by their place in the slot. compare reads the same offsets from each probed slot and moves to
 * the next key only on a tie. initSorter must precede search to set the offsets.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.search.BaseBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

public class QuadLongBinarySearcher extends BaseBinarySearcher implements QuadLongSortedArrayBinarySearcher {
    private int mOffset;
    private int mOffset1;
    private int mOffset2;
    /**
     * Offset of the fourth key. A negative value turns that key off, while the first three keys
     * always take part.
     */
    private int mOffset3;
    private long mPivot;
    private long mPivot1;
    private long mPivot2;
    private long mPivot3;
    /**
     * One comparator per key in sort order, each starting as Long::compare and called with the
     * pivot first and the slot value second.
     */
    private LongComparator mLongComparator = Long::compare;
    private LongComparator mLongComparator2 = Long::compare;
    private LongComparator mLongComparator3 = Long::compare;
    private LongComparator mLongComparator4 = Long::compare;
    private final boolean mIsBigEndian;
    private byte[] mBuffer;

    public QuadLongBinarySearcher(MemoryContext theMemoryContext) {
        mBuffer = new byte[32];
        mIsBigEndian = theMemoryContext.isUseBigEndian();
    }

    @Override
    protected int compare(long theSlotNumber) {
        try {
            // each slot holds four longs (32 bytes)
            long aPosition = Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 5);
            // Each read has its own setPosition, so the keys may sit at any offsets within the
            // slot, in any order.
            mIndex.getSource().setPosition(aPosition + mOffset);
            int aComp = mLongComparator.compare(mPivot, mIndex.getSource().readLong());

            // Example: pivots (5, 7, 2) against a slot holding (5, 7, 9) tie twice, so the result
            // comes from the third comparator comparing 2 with 9.
            if (aComp == 0) {
                mIndex.getSource().setPosition(aPosition + mOffset1);
                aComp = mLongComparator2.compare(mPivot1, mIndex.getSource().readLong());

                if (aComp == 0) {
                    mIndex.getSource().setPosition(aPosition + mOffset2);
                    aComp = mLongComparator3.compare(mPivot2, mIndex.getSource().readLong());

                    if (aComp == 0 && mOffset3 >= 0) {
                        mIndex.getSource().setPosition(aPosition + mOffset3);
                        aComp = mLongComparator4.compare(mPivot3, mIndex.getSource().readLong());
                    }
                }
            }

            return aComp;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public long search(long theStartSlotNumber, long theLongValue, long theLongValue1, long theLongValue2, long theLongValue3, long theSlotCount, boolean theReturnIfOutOfRange) {
        boolean theUseBigEndian = mIsBigEndian;
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 0, theLongValue, theUseBigEndian);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 8, theLongValue1, theUseBigEndian);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 16, theLongValue2, theUseBigEndian);
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, 24, theLongValue3, theUseBigEndian);

        mPivot = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, mOffset, theUseBigEndian);
        // The second and third pivots are refreshed on every call, because compare always reads
        // them.
        mPivot1 = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, mOffset1, theUseBigEndian);
        mPivot2 = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, mOffset2, theUseBigEndian);
        // With the fourth key off, mPivot3 keeps its previous value, and compare skips it under
        // the same test.
        if (mOffset3 >= 0) {
            mPivot3 = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mBuffer, mOffset3, theUseBigEndian);
        }

        return binarySearch(theStartSlotNumber, theSlotCount, theReturnIfOutOfRange, mBinarySlotComparator);
    }

    @Override
    public void initSorter(SortOrder theDirection, QuadLongSortOrder theSortOrder) {
        super.initSortOrder(theDirection);
        mOffset = theSortOrder.getOffset();
        mOffset1 = theSortOrder.getOffset1();
        mOffset2 = theSortOrder.getOffset2();
        mOffset3 = theSortOrder.getOffset3();
    }

    @Override
    public void initComparator4(LongComparator theComparator) {
        // Each initComparator method passes the given comparator through Utilities.getComparator
        // before storing it, unlike the two-long searcher, which stores it as given.
        mLongComparator4 = Utilities.getComparator(theComparator);
    }

    @Override
    public void initComparator3(LongComparator theComparator) {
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

/*
 * Holds the sorted arrays of binary, unary and context count records from one counting pass; any
 * of the three may be null when that kind was not requested. One constructor creates empty arrays
 * from index orders, the other wraps arrays that are already filled, as IndexCounters.countAll
 * does, and the getters return the held arrays themselves.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.memory.MemIndexUtils;

public class IndexCounterResult {

    private final SortedArray<BinaryCount> mBinaryCounts;
    private final SortedArray<UnaryCount> mUnaryCounts;
    private final SortedArray<ContextCount> mContextCounts;

    IndexCounterResult(final IndexOrder theBinaryOrder, final IndexOrder theUnaryOrder, final IndexOrder theContextOrder) {
        assert theBinaryOrder != null || theUnaryOrder != null || theContextOrder != null : "No order specified";
        assert theBinaryOrder == null || theBinaryOrder.isBinary(): "not a binary index order";
        assert theUnaryOrder == null || theUnaryOrder.isUnary() : "not a unary index order";
        // Binary and unary counts come from one pass over the same pair selector, so both orders
        // must map to the same selector.
        assert theBinaryOrder == null || theUnaryOrder == null
                || PairSelector.getSelector(theBinaryOrder) == PairSelector.getSelector(theUnaryOrder) : "conflicting binary and unary order";

        // Each array exists only if its order was given; the context array needs no order
        // argument.
        mBinaryCounts  = theBinaryOrder  != null ? MemIndexUtils.createBinaryArray(theBinaryOrder) : null;
        mUnaryCounts   = theUnaryOrder   != null ? MemIndexUtils.createUnaryArray(theUnaryOrder)   : null;
        mContextCounts = theContextOrder != null ? MemIndexUtils.createContextCountArray()         : null;
    }

    IndexCounterResult(final SortedArray<BinaryCount> theBinaryCounts,
                       final SortedArray<UnaryCount> theUnaryCounts,
                       final SortedArray<ContextCount> theContextCounts) {
        mBinaryCounts = theBinaryCounts;
        mUnaryCounts = theUnaryCounts;
        mContextCounts = theContextCounts;
    }

    public SortedArray<BinaryCount> getBinaryCounts() {
        return mBinaryCounts;
    }

    public SortedArray<UnaryCount> getUnaryCounts() {
        return mUnaryCounts;
    }

    public SortedArray<ContextCount> getContextCounts() {
        return mContextCounts;
    }
}

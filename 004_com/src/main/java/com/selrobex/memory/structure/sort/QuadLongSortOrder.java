/*
 * Lists, for each sort order of four-long records, the byte offset of each key field in priority
 * order. The four fields lie at offsets 0, 8, 16 and 24. SPO compares 0, 8, 16 and then 24. POS
 * compares 8, 16, 0 and then 24, a rotation of the first three fields. Every C-prefixed order puts
 * offset 24 first.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.util.Utilities;

public enum QuadLongSortOrder {
    SPO(0, 8, 16, 24),
    POS(8, 16, 0, 24),
    OSP(16, 0, 8, 24),
    PSO(8, 0, 16, 24),
    SOP(0, 16, 8, 24),
    OPS(16, 8, 0, 24),
    CSPO(24, 0, 8, 16),
    CPOS(24, 8, 16, 0),
    COSP(24, 16, 0, 8),
    CPSO(24, 8, 0, 16),
    CSOP(24, 0, 16, 8),
    COPS(24, 16, 8, 0),
    /**
     * The pair orders compare only three fields. Their offset3 is Utilities.DUMMY_INDEX, while
     * getRealOffset3 keeps 16, the field left out. For example, CPAIR compares 24, then 0, then 8.
     */
    CPAIR(24, 0, 8, Utilities.DUMMY_INDEX, 16),
    CPAIR_REVERT(24, 8, 0, Utilities.DUMMY_INDEX, 16),
    PAIR(0, 8, 24, Utilities.DUMMY_INDEX, 16),
    PAIR_REVERT(8, 0, 24, Utilities.DUMMY_INDEX, 16);

    private final int mOffset;
    private final int mOffset1;
    private final int mOffset2;
    private final int mOffset3;
    private final int mRealOffset3;

    QuadLongSortOrder(final int theOffset,
                      final int theOffset1,
                      final int theOffset2,
                      final int theOffset3)
    {
        // When no separate real offset is given, it equals offset3.
        this(theOffset, theOffset1, theOffset2, theOffset3, theOffset3);
    }

    QuadLongSortOrder(final int theOffset,
                      final int theOffset1,
                      final int theOffset2,
                      final int theOffset3,
                      final int theRealOffset3)
    {
        mOffset = theOffset;
        mOffset1 = theOffset1;
        mOffset2 = theOffset2;
        mOffset3 = theOffset3;
        mRealOffset3 = theRealOffset3;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getOffset1() {
        return mOffset1;
    }

    public int getOffset2() {
        return mOffset2;
    }

    public int getOffset3() {
        return mOffset3;
    }

    public int getRealOffset3() {
        return mRealOffset3;
    }
}

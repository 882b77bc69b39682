/*
 * Gives, for each sort order of three-long records, the byte offsets of the key fields, which lie
 * at 0, 8 and 16. DEFAULT compares 0, 8 and then 16. CFIRST and FIRST compare only two fields:
 * their offset2 is Utilities.DUMMY_INDEX, and getRealOffset2 keeps 8, the field left out. CFIRST
 * compares 16 and then 0, while FIRST compares 0 and then 16.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.util.Utilities;

public enum TripleLongSortOrder {
    CFIRST(16, 0, Utilities.DUMMY_INDEX, 8),
    FIRST(0, 16, Utilities.DUMMY_INDEX, 8),
    DEFAULT(0, 8, 16);

    private final int mOffset;
    private final int mOffset1;
    private final int mOffset2;
    private final int mRealOffset2;

    TripleLongSortOrder(final int theOffset,
                      final int theOffset1,
                      final int theOffset2)
    {
        // When no separate real offset is given, it equals offset2.
        this(theOffset, theOffset1, theOffset2, theOffset2);
    }

    TripleLongSortOrder(final int theOffset,
                      final int theOffset1,
                      final int theOffset2,
                      final int theRealOffset2)
    {
        mOffset = theOffset;
        mOffset1 = theOffset1;
        mOffset2 = theOffset2;
        mRealOffset2 = theRealOffset2;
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

    public int getRealOffset2() {
        return mRealOffset2;
    }
}

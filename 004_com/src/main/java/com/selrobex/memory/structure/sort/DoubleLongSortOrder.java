/*
 * Gives, for each sort order of two-long records, the byte offsets of the key fields, which lie at
 * 0 and 8. DIRECT compares offset 0 and then offset 8. DEFAULT compares offset 8 first and sets
 * offset1 to Utilities.DUMMY_INDEX. getRealOffset1 still returns 0, the position of the field that
 * is not compared.
 */
package com.selrobex.memory.structure.sort;

import com.selrobex.memory.util.Utilities;

public enum DoubleLongSortOrder {
    DEFAULT(8, Utilities.DUMMY_INDEX, 0),
    DIRECT(0, 8);

    private final int mOffset;
    private final int mOffset1;
    private final int mRealOffset1;

    DoubleLongSortOrder(final int theOffset,
                        final int theOffset1)
    {
        // When no separate real offset is given, it equals offset1.
        this(theOffset, theOffset1, theOffset1);
    }

    DoubleLongSortOrder(final int theOffset,
                        final int theOffset1,
                        final int theRealOffset1)
    {
        mOffset = theOffset;
        mOffset1 = theOffset1;
        mRealOffset1 = theRealOffset1;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getOffset1() {
        return mOffset1;
    }

    public int getRealOffset1() {
        return mRealOffset1;
    }
}

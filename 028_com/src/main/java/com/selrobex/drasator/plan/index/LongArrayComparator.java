/*
 * Orders long arrays by a single position, mKey, and ignores every other element.
 */
package com.selrobex.drasator.plan.index;

import java.util.Comparator;

/**
 * <p>Simple comparator for arrays of longs</p>
 *
 */
final class LongArrayComparator implements Comparator<long[]> {

    private final int mKey;

    public LongArrayComparator(final int theKey) {
        mKey = theKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(final long[] theLongs, final long[] theLongs1) {
        long aLeftVal = theLongs[mKey];
        long aRightVal = theLongs1[mKey];

        // Zero sorts after any nonzero value, and two zeros compare equal; so {0} vs {3} gives 1,
        // and {3} vs {3} gives 0.
        if (aLeftVal != 0 && aRightVal != 0) {
            int aResult = aLeftVal < aRightVal ? -1 : aLeftVal == aRightVal ? 0 : 1;
            if (aResult != 0) {
                return aResult;
            }
        } else if (aLeftVal != 0) {
            return -1;
        } else if (aRightVal != 0) {
            return 1;
        }

        return 0;
    }
}

package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A generic result comparator that compares on a single attribute.
 */
public final class SolutionComparator implements Comparator<Solution>, Serializable {

    /**
     * The attribute index key for this comparator
     */
    private final int mAttributeIndex;

    public SolutionComparator(final int theJoinKey) {
        mAttributeIndex = theJoinKey;
    }

    /**
     * @return the index of the attribute used for this comparator
     */
    public int getComparisonAttribute() {
        return mAttributeIndex;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compare(final Solution theLeft, final Solution theRight) {
        final long aLeftVal = theLeft.get(mAttributeIndex);
        final long aRightVal = theRight.get(mAttributeIndex);

        // Bound values (nonzero) sort by ID before unbound ones. For example, 5 against 0 gives
        // -1, and two unbound values are equal.
        if (aLeftVal != 0 & aRightVal != 0) {
            // Uses explicit comparisons rather than subtraction, since the difference of two longs
            // can overflow an int result.
            return aLeftVal < aRightVal ? -1 : aLeftVal == aRightVal ? 0 : 1;
        }
        else if (aLeftVal != 0) {
            return -1;
        }
        else if (aRightVal != 0) {
            return 1;
        }
        else
            return 0;
    }

}

package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Compares {@link Solution}s according to the values of a certain numeric field (the 'join key').
 * <p>
 * The natural ordering when comparing two solutions with this comparator is to compare their
 * values for the single join key column.
 * <p>
 * This comparator differs from the normal numerical ordering because it allows to sort solutions
 * in a total order with solutions that could have an UNBOUND ('0') value against the key.
 * <p>
 * The total order used by the comparator is the following:
 * <p>
 *  - for two bound value n1, n2 we sort n1 < n2 iif n1 < n2
 *  - one bound value u < one UNBOUND value v
 */
@SuppressWarnings("serial")
public final class SolutionComparator implements Comparator<Solution>, Serializable {

    private final int mJoinKey;
    
    public SolutionComparator(int theJoinKey) {
        mJoinKey = theJoinKey;
    }    
    
    public int getJoinKey() {
        return mJoinKey;
    }
    
    @Override
    public int compare(Solution theLeft, Solution theRight) {
        final long aLeftVal = theLeft.get(mJoinKey);
        final long aRightVal = theRight.get(mJoinKey);
        
        if (aLeftVal != 0 & aRightVal != 0) {
            return aLeftVal < aRightVal ? -1 : (aLeftVal == aRightVal ? 0 : 1);    
        }
        else if (aLeftVal != 0) {
            // bound value < unbound value
            return -1;
        }
        else if (aRightVal != 0) {
            // unbound value > bound value
            return 1;
        }
        else {
            // both values are unbound.
            return 0;
        }        
    }
}

/*
 * Joins two solutions position by position into one scratch ArraySolution given at construction,
 * and returns that same instance or null. A caller must copy the result before the next join,
 * since the next call overwrites it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;

/**
* <p>
* {@link SolutionJoiner} for array based {@link Solution}s.
* </p>
*
*/
class ArraySolutionJoiner
        implements SolutionJoiner<ArraySolution> {

    private final ArraySolution mSolution;

    /**
     * Constructor
     *
     * @param theSolution the internal solution used to perform the joins
     */
    ArraySolutionJoiner(final ArraySolution theSolution) {
        mSolution = theSolution;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArraySolution join(final Solution theLeft, final Solution theRight) {
        // Walks from the last index down: a bound right value wins, otherwise the left value is
        // copied. For example left [1,0,4] and right [0,2,4] give [1,2,4], while left [1] and
        // right [3] give null and leave the scratch solution partly written.
        int i = mSolution.size();

        while (--i >= 0) {
            final long aLeftValue = theLeft.get(i);
            final long aRightValue = theRight.get(i);
            if (aRightValue == 0) {
                mSolution.mRegisters[i] = aLeftValue;
                continue;
            }
            else if ((aLeftValue!=0) & (aRightValue != aLeftValue)) { // 0 is the unbound/unset value.
                return null;
            }
            mSolution.mRegisters[i] = aRightValue;
        }

        mSolution.setMultiplicity(theLeft.getMultiplicity() * theRight.getMultiplicity());

        // A product of multiplicities that is zero or negative is treated as no result.
        return mSolution.getMultiplicity() > 0 ? mSolution : null;
    }
}

/*
 * Joins two solutions into one output solution of the union frame by merging their sorted global
 * variable lists in a single pass. A variable on both sides must match unless one side is 0
 * (unbound); on a conflict join returns null. The output object and its registers are created once
 * and overwritten by every join, so a caller who keeps a result must copy it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;

class LeanSolutionJoiner implements SolutionJoiner {

    private final int[] mLeftIndexes;

    private final int[] mRightIndexes;

    private final long[] mJoinedRegisters;

    /**
     * Reused result object; mJoinedRegisters is its live array and is written directly.
     */
    private final LeanSolutionImpl mResult;

    LeanSolutionJoiner(final int[] theLeftIndexes, final int[] theRightIndexes, final LeanSolutionFactory theFactory) {
        this.mLeftIndexes = theLeftIndexes;
        this.mRightIndexes = theRightIndexes;
        this.mResult = theFactory.newSolution();
        this.mJoinedRegisters = mResult.getRegistersInternal();
    }

    @Override
    public LeanSolution join(final Solution theLeft, final Solution theRight) {
        // k counts the registers written. Because both lists and the output frame are sorted
        // ascending, the k-th value lands in the register of the k-th union variable. For example,
        // left {1:7, 3:4} and right {3:0, 4:9} give [7, 4, 9].
        int i = 0, j = 0, k = 0;

        // merge the two sorted index lists into the joined registers
        while (true) {
            if (i >= mLeftIndexes.length) {
                copy(theRight, mRightIndexes, j, k);
                break;
            } else if (j >= mRightIndexes.length) {
                copy(theLeft, mLeftIndexes, i, k);
                break;
            } else {

                final int aLeftIndex = mLeftIndexes[i];
                final int aRightIndex = mRightIndexes[j];
                if (aLeftIndex == aRightIndex) {
                    final long aLeftValue = theLeft.get(aLeftIndex);
                    final long aRightValue = theRight.get(aRightIndex);
                    // The right value is taken when the left is 0 or equal. A conflict exits early
                    // and leaves partly written registers, which the next join overwrites.
                    if (aLeftValue == 0 || aLeftValue == aRightValue) {
                        mJoinedRegisters[k++] = aRightValue;
                    } else if (aRightValue != 0) {
                        return null;
                    } else {
                        mJoinedRegisters[k++] = aLeftValue;
                    }
                    i++;
                    j++;
                } else if (aLeftIndex < aRightIndex) {
                    mJoinedRegisters[k++] = theLeft.get(aLeftIndex);
                    i++;
                } else {
                    mJoinedRegisters[k++] = theRight.get(aRightIndex);
                    j++;
                }
            }
        }
        // The multiplicity is the product of both sides.
        mResult.setMultiplicity(theLeft.getMultiplicity() * theRight.getMultiplicity());
        return mResult;
    }

    private void copy(final Solution theSource, final int[] theVarIndexes, int theFromIndex, int theToIndex){
        // Copies the unmerged tail of one side once the other side is used up.
        for (int i = theFromIndex; i < theVarIndexes.length; i++) {
            final long aRightValue = theSource.get(theVarIndexes[i]);
            mJoinedRegisters[theToIndex++] = aRightValue;
        }
    }
}

/*
 * Merges two solutions into one joined row by walking the left and right variable-index arrays
 * together, as in a merge of two ascending lists. A shared index is checked for compatible values.
 * Otherwise the side with the smaller index is copied, and at the end the rest of the unfinished
 * side is copied.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;

/**
 * Not thread safe
 */
class LeanSolutionJoiner implements SolutionJoiner<LeanSolution> {

    /**
     * Values from left solution to use on join
     */
    private int[] mLeftIndexes;

    /**
     * Values from right solution to use on join
     */
    private int[] mRightIndexes;

    private long[] mJoinedRegisters;

    /**
     * Wraps the caller's register array, so each join overwrites the previous result; callers must
     * consume it before joining again.
     */
    private final LeanSolution mResult;

    LeanSolutionJoiner(final int[] theLeftIndexes,
            final int[] theRightIndexes,
            final int[] theJoinedVarIndexes,
            final long[] theRegisters) {
        mLeftIndexes = theLeftIndexes;
        mRightIndexes = theRightIndexes;
        mJoinedRegisters = theRegisters;
        mResult = new LeanSolutionImpl(theJoinedVarIndexes, mJoinedRegisters);
    }

    @Override
    public LeanSolution join(final Solution theLeft, final Solution theRight) {
        int aLeftIndex;
        int aRightIndex;
        // i and j walk the left and right index arrays and k is the next free register; e.g. left
        // [1,3] and right [2,3] write left 1, then right 2, then the merged 3, ending with k = 3.
        int i = 0, j = 0, k = 0;
        while (true) {
            if (i >= mLeftIndexes.length) {
                copy(theRight, mRightIndexes, j, k);
                break;
            }
            if (j >= mRightIndexes.length) {
                copy(theLeft, mLeftIndexes, i, k);
                break;
            }
            aLeftIndex = mLeftIndexes[i];
            aRightIndex = mRightIndexes[j];
            if (aLeftIndex == aRightIndex) {
                final long aLeftValue = theLeft.get(aLeftIndex);
                final long aRightValue = theRight.get(aRightIndex);

                // A value of 0 counts as unbound: left 0 or equal values take the right value, so
                // left 5 and right 5 give 5, and left 0 and right 7 give 7.
                if (aLeftValue == 0 || aLeftValue == aRightValue) {
                    mJoinedRegisters[k++] = aRightValue;
                }
                else if (aRightValue == 0) {
                    mJoinedRegisters[k++] = aLeftValue;
                }
                else {
                    // 2 incompatible bound values for the same variable
                    return null;
                }
                ++i;
                ++j;
            }
            else {
                if (aLeftIndex < aRightIndex) {
                    mJoinedRegisters[k++] = theLeft.get(aLeftIndex);
                    ++i;
                }
                else {
                    mJoinedRegisters[k++] = theRight.get(aRightIndex);
                    ++j;
                }
            }
        }
        // Multiplicities multiply, e.g. 2 and 3 give 6.
        mResult.setMultiplicity(theLeft.getMultiplicity() * theRight.getMultiplicity());
        return mResult;
    }

    private void copy(final Solution theSource,
            final int[] theVarIndexes,
            final int theFromIndex,
            final int theToIndex) {
        // Resumes where the merge stopped, so registers stay in ascending index order.
        for (int i = theFromIndex, k = theToIndex; i < theVarIndexes.length; ++i) {
            final int aRightIndex = theVarIndexes[i];
            final long aRightValue = theSource.get(aRightIndex);
            mJoinedRegisters[k++] = aRightValue;
        }
    }
}

/*
 * Merges a left and a right solution into one output solution, or yields null when they disagree
 * on a shared variable. The constructor splits the variables once into join keys (present on both
 * sides), left-only and right-only sets. Join then reconciles each key, copies the remaining
 * variables from their own side and multiplies the multiplicities. The output solution and both
 * cursors are fields reused on every call.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;

import java.util.Set;

/**
 * A generic Joiner
 *
 */
class GenericSolutionJoiner implements SolutionJoiner {

    private final int[] mJoinKeys;

    private final int[] mLeftNonKeys;

    private final int[] mRightNonKeys;

    private final Solution mJoined;
    private final Solution.VariableCursor mLeftCursor = new Solution.VariableCursor();
    private final Solution.VariableCursor mRightCursor = new Solution.VariableCursor();

    GenericSolutionJoiner(SolutionFactory<?> theFactory,
                          Set<Integer> theLeftVars,
                          Set<Integer> theRightVars) {
        // For left {1,2} and right {2,3}, the keys become [2], the left non-keys [1] and the right
        // non-keys [3].
        ImmutableList.Builder<Integer> keyList = ImmutableList.builder();
        ImmutableList.Builder<Integer> leftList = ImmutableList.builder();
        for (int var : theLeftVars) {
            if (theRightVars.contains(var)) {
                keyList.add(var);
            } else {
                leftList.add(var);
            }
        }
        mJoinKeys = Ints.toArray(keyList.build());
        mLeftNonKeys = Ints.toArray(leftList.build());
        mRightNonKeys = Sets.difference(theRightVars, theLeftVars).stream().mapToInt(v -> v).toArray();
        mJoined = theFactory.newSolution();
    }

    @Override
    public Solution join(Solution theLeft, Solution theRight) {

        //first read the key values from left + validate the compatibility of the right
        //then read all others
        for (int key : mJoinKeys) {
            mLeftCursor.name = key;
            mLeftCursor.valueID = 0L;
            mLeftCursor.value = null;
            theLeft.readVariable(mLeftCursor);
            // A key unbound on the left takes the right side's value as it is, bound or not, with
            // no comparison.
            if (unbound(mLeftCursor)) {
                copy(theRight, mJoined, key);
            } else {
                long leftValID = mLeftCursor.valueID;
                mRightCursor.name = key;
                mRightCursor.valueID = 0L;
                mRightCursor.value = null;
                theRight.readVariable(mRightCursor);
                if (unbound(mRightCursor)) {
                    copy(theLeft, mJoined, key);
                } else {
                    long rightValID = mRightCursor.valueID;

                    // A cursor can come back with a value object but a zero ID; the ID is then
                    // read with get, so the two sides are always compared by ID.
                    if (leftValID == 0L) {
                        leftValID = theLeft.get(key);
                    }
                    if (rightValID == 0L) {
                        rightValID = theRight.get(key);
                    }

                    // Differing IDs make the solutions incompatible; the output solution, possibly
                    // holding keys already written in this call, is not cleared.
                    if (rightValID != leftValID) {
                        return null;
                    } else {
                        mRightCursor.valueID = rightValID;
                        mJoined.writeVariable(mRightCursor);
                    }
                }
            }
        }

        copy(theLeft, mJoined, mLeftNonKeys);
        copy(theRight, mJoined, mRightNonKeys);

        // multiply the multiplicities together
        mJoined.setMultiplicity(theLeft.getMultiplicity() * theRight.getMultiplicity());

        // The same solution instance is returned on each call, so a caller that keeps it across
        // calls must copy it first.
        return mJoined;
    }

    private boolean unbound(Solution.VariableCursor cursor) {
        return cursor.valueID == 0L && cursor.value == null;
    }

    private void copy(Solution source, Solution target, int var) {
        mLeftCursor.name = var;
        mLeftCursor.valueID = 0L;
        mLeftCursor.value = null;
        source.readVariable(mLeftCursor);
        target.writeVariable(mLeftCursor);
    }

    private void copy(Solution source, Solution target, int[] vars) {
        for (int var : vars) {
            copy(source, target, var);
        }
    }

}

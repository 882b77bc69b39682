/*
 * Holds a solution as a fixed-length array of long registers, where 0 means unbound, together with
 * the multiplicity field of its superclass. join and setJoin merge two solutions register by
 * register into this one and multiply their multiplicities, while canJoin only tests
 * compatibility. The factory either creates a zeroed array of a given size or wraps a caller's
 * array without copying it, whereas copy() duplicates the registers.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;

/**
 * A solution whose values are kept in an array of long registers, together with a multiplicity.
 *
 * <p/>
 *
 * Joins check for conflicting register values inside the main loop, so the arrays are iterated only once.
 */
@VisibleForTesting
public final class ArraySolution extends AbstractSolution {

    private final long[] mRegisters;

    @VisibleForTesting
    public static SolutionFactory createSolutionFactory() {
        return new ArraySolutionFactory();
    }

    static final class ArraySolutionFactory implements SolutionFactory {

        @Override
        public Solution newSolution(int theSize) {
            return new ArraySolution(theSize);
        }

        @Override
        public Solution newSolution(long[] theArray) {
            return new ArraySolution(theArray);
        }
    }

    ArraySolution(int theSize) {
        mRegisters = new long[theSize];
    }

    /**
     * Wraps the given array itself, so writes through set also change the caller's array.
     */
    ArraySolution(long[] theRegisters) {
        mRegisters = theRegisters;
    }

    ArraySolution(long[] theRegisters, long theMult) {
        mRegisters = theRegisters;
        mMultiplicity = theMult;
    }

    ArraySolution(ArraySolution theSoln) {
        super(theSoln);
        mRegisters = new long[theSoln.mRegisters.length];
        System.arraycopy(theSoln.mRegisters, 0, mRegisters, 0, mRegisters.length);
    }

    @Override
    public boolean equals(Object theObj) {
        // Only the registers take part in equality and hashing, so solutions that differ only in
        // multiplicity are equal.
        return ((theObj == this) || ((theObj != null) && ((theObj instanceof ArraySolution) && Arrays.equals(mRegisters, ((ArraySolution) theObj).mRegisters))));
    }

    @Override
    public String toString() {
        return Arrays.toString(mRegisters) + " x " + mMultiplicity;
    }

    @Override
    public int hashCode() {
        return mRegisters == null ? 0 : Arrays.hashCode(mRegisters);
    }

    @Override
    public void clear() {
        super.clear();
        if (mRegisters != null) {
            Arrays.fill(mRegisters, 0L);
        }
    }

    @Override
    public long get(int theIndex) {
        return mRegisters[theIndex];
    }

    @Override
    public int size() {
        return mRegisters.length;
    }

    /**
     * Returns the live backing array, not a copy.
     */
    public long[] array() {
        return mRegisters;
    }

    @Override
    public boolean join(Solution theLeft, Solution theRight) {
        // Walks the registers from last to first. Example: left [5,0,7] and right [0,3,7] give
        // [5,3,7]. With left [5,0] and right [6,0], index 1 is written first and index 0 then
        // returns false, leaving the registers partly overwritten.
        for (int i = mRegisters.length; --i >= 0;) {

            final long aLeftValue = theLeft.get(i);
            final long aRightValue = theRight.get(i);

            if (aRightValue == 0L) {
                mRegisters[i] = aLeftValue;
            }
            else if ((aLeftValue != 0L) & (aRightValue != aLeftValue)) {
                return false;
            }
            else {
                mRegisters[i] = aRightValue;
            }
        }

        mMultiplicity = theLeft.getMultiplicity() * theRight.getMultiplicity();

        // A zero or negative product makes the join count as failed even when every register
        // agrees.
        return mMultiplicity > 0;
    }


    @Override
    public void setJoin(Solution theLeft, Solution theRight) {
        // Both inputs are cast, so any other Solution type throws ClassCastException.
        _setJoin((ArraySolution) theLeft, (ArraySolution) theRight);
    }

    /**
     * Merges like join but with no conflict check: a bound right value always wins over the left
     * one.
     */
    private void _setJoin(final ArraySolution theLeft, final ArraySolution theRight) {
        for (int i = mRegisters.length; --i >= 0;) {

            final long aRightVal = theRight.mRegisters[i];
            if (aRightVal == 0L) {
                mRegisters[i] = theLeft.mRegisters[i];
            }
            else {
                mRegisters[i] = aRightVal;
            }
        }

        mMultiplicity = theLeft.getMultiplicity() * theRight.getMultiplicity();
    }

    @Override
    public void set(int theIndex, long theValue) {
        // Index -1 is silently skipped, while other negative indexes throw
        // ArrayIndexOutOfBoundsException.
        if (theIndex == -1) {
            return;
        }
        mRegisters[theIndex] = theValue;
    }

    @Override
    public ArraySolution copy() {
        return new ArraySolution(this);
    }

    @Override
    public void set(Solution theSolution) {
        // Copies register values only and leaves the multiplicity unchanged.
        for (int i = mRegisters.length; --i >= 0;) {
            mRegisters[i] = theSolution.get(i);
        }
    }

    @Override
    public boolean canJoin(Solution theSoln) {
        for (int i = mRegisters.length; --i >= 0;) {
            final long aLeftValue = mRegisters[i];
            final long aRightValue = theSoln.get(i);

            // The condition reduces to "this register is 0, the other is 0, or they are equal". So
            // [5,0] against [0,9] passes, while [5] against [6] fails.
            if (((aLeftValue == 0L) & (aRightValue == 0L)) ||
                ((aLeftValue != 0L) & (aRightValue == 0L)) ||
                (aLeftValue == 0L) ||
                (aLeftValue == aRightValue)) {

                continue;
            }
            else {
                return false;
            }
        }
        return true;
    }
}

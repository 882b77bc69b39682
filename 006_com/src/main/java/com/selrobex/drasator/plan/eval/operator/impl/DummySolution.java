package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * A Solution with no values/key fields.
 *
 */
class DummySolution implements Solution {

    /**
     * Every in-range index reads this value. It is not final, so code in this package can change
     * it for all instances at once.
     */
    static long VALUE = -1;

    /**
     * The size of the solution.
     */
    private final int mSize;

    /**
     * Create a solution of {@code theSize} blank values.
     *
     * @param theSize the length of the new solution.
     */
    DummySolution(int theSize) {
        mSize = theSize;
    }

    @Override
    public void clear() {
        // nothing to do.
    }

    @Override
    public long get(int theIndex) {
        // Only indexes at or past the size throw, so a negative index also returns VALUE.
        if (theIndex < mSize) {
            return VALUE;
        }
        else {
            throw new ArrayIndexOutOfBoundsException(theIndex);
        }
    }

    @Override
    public int size() {
        return mSize;
    }

    @Override
    public boolean join(Solution theLeft, Solution theRight) {
        // Never joins, and canJoin also answers false.
        return false;
    }

    @Override
    public void setJoin(Solution theLeft, Solution theRight) {
        // nothing to do
    }

    /**
     * Writes are ignored, so copy() carries over only the size.
     */
    @Override
    public void set(int theIndex, long theValue) {
        // Nothing to do
    }

    @Override
    public Solution copy() {
        return new DummySolution(mSize);
    }

    @Override
    @Deprecated
    public void set(Solution theSolution) {
        // Nothing to do
    }

    @Override
    public boolean canJoin(final Solution theSoln) {
        return false;
    }

    @Override
    public void setMultiplicity(final long theMult) {
        // Nothing to do
    }

    @Override
    public long getMultiplicity() {
        // Always 0, so operators that drop zero-multiplicity solutions, such as DistinctOp and
        // FilterOp, never emit this solution.
        return 0;
    }

    @Override
    public Solution getNext() {
        return null;
    }

    @Override
    public void setNext(Solution theSoln) {

    }

    @Override
    public long getValue() {
        return 0;
    }

    @Override
    public void setValue(long theValue) {
        // do nothing
    }
}

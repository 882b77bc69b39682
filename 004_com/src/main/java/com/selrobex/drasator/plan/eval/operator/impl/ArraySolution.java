/*
 * Holds one row of variable bindings as a long array indexed by variable position, where 0 means
 * unbound, alongside the multiplicity kept by AbstractSolution. Equality and hashing look only at
 * the register contents, while toString shows both registers and multiplicity. forEach and all
 * walk the registers in index order through one reused cursor. compatibleWith compares only the
 * overlapping positions and treats 0 as matching anything.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * <p>
 * Simple {@link Solution} implementation which uses an in-memory array.
 * </p>
 *
 */
public final class ArraySolution extends AbstractSolution {

    final long[] mRegisters;

    /**
     * Constructor
     *
     * @param theSize the size of the internal array
     */
    ArraySolution(final int theSize) {
        mRegisters = new long[theSize];
    }

    /**
     * Constructor
     *
     * @param theRegisters the registers for the row
     */
    ArraySolution(final long[] theRegisters) {
        super();
        // The given array is stored as is, so later writes through set or array() are visible to
        // whoever passed it in.
        mRegisters = theRegisters;
    }

    ArraySolution(final long[] theRegisters, final long theMult) {
        super();
        mRegisters = theRegisters;
        mMultiplicity = theMult;
    }

    /**
     * Constructor
     *
     * @param theSoln the solution to copy
     */
    ArraySolution(final ArraySolution theSoln) {
        super(theSoln);
        // The copy gets its own array, so changing either solution's registers leaves the other
        // untouched.
        mRegisters = new long[theSoln.mRegisters.length];
        System.arraycopy(theSoln.mRegisters, 0, mRegisters, 0, mRegisters.length);
    }

    @Override
    public boolean equals(final Object theObj) {
        // Multiplicity is not compared, so two solutions with the same registers but different
        // multiplicities are equal.
        return theObj == this
                || theObj != null && theObj instanceof ArraySolution && Arrays.equals(mRegisters, ((ArraySolution) theObj).mRegisters);
    }

    @Override
    public String toString() {
        return Arrays.toString(mRegisters) + " x " + mMultiplicity;
    }

    @Override
    public int hashCode() {
        // Hashing only the registers keeps hashCode consistent with equals.
        return mRegisters == null ? 0 : Arrays.hashCode(mRegisters);
    }


    @Override
    public void clear() {
        super.clear();
        if (mRegisters != null) {
            // Zeroing unbinds every variable, after which isEmpty returns true.
            Arrays.fill(mRegisters, 0);
        }
    }

    @Override
    public long get(final int theIndex) {
        return mRegisters[theIndex];
    }

    @Override
    public int size() {
        return mRegisters.length;
    }

    /**
     * Returns the live backing array, so writes to it change this solution directly.
     */
    public long[] array() {
        return mRegisters;
    }

    @Override
    public void set(final int theIndex, final long theValue) {
        mRegisters[theIndex] = theValue;
    }


    @Override
    public ArraySolution copy() {
        return new ArraySolution(this);
    }

    long[] getRegisters() {
        return mRegisters;
    }

    /**
     * True when no register is bound; a zero-length solution is also empty.
     */
    public boolean isEmpty() {
        for (int i = 0, n = mRegisters.length; i < n; ++i) {
            if (mRegisters[i] != 0L) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void forEach(Consumer<VariableCursor> theConsumer) {
        // A single cursor is reused for every register, so the consumer must not keep it.
        VariableCursor aCursor = new VariableCursor();

        for (int i = 0; i < mRegisters.length; i ++) {
            aCursor.name = i;
            aCursor.valueID = mRegisters[i];

            theConsumer.accept(aCursor);
        }
    }

    @Override
    public boolean all(Predicate<VariableCursor> thePredicate) {
        // Like forEach, one cursor is reused, and the loop stops at the first register the
        // predicate rejects.
        VariableCursor aCursor = new VariableCursor();

        for (int i = 0; i < mRegisters.length; i ++) {
            aCursor.name = i;
            aCursor.valueID = mRegisters[i];

            if (! thePredicate.test(aCursor)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final boolean compatibleWith(final Solution theSolution) {
        // Only the first min(size) positions are checked; for example [3,0,5] against [3,7] is
        // compatible because position 1 is unbound on the left and position 2 is never looked at.
        for (int i = 0; i < Math.min(size(), theSolution.size()); i++) {
            final long aLeft = get(i);
            final long aRight = theSolution.get(i);

            if (aLeft != 0 && aRight != 0 && aRight != aLeft) {
                return false;
            }
        }

        return true;
    }

}

/*
 * Holds one solution as a long array of slot values with the multiplicity in the last slot,
 * together with a conversion table from global variable index to slot that other solutions share.
 * A value of 0 stands for an unbound variable: get returns 0 for any variable outside the table.
 * Equality, hashing, isEmpty and compatibleWith all work on slot values and leave out the
 * multiplicity.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class LeanSolutionImpl implements LeanSolution {
    /**
     * Link to the next solution in a chain; copy does not carry it over and clear resets it.
     */
    private transient Solution mNext;
    private final int[] mConversionTable;
    private final long[] mRegisters;

    /**
     * Shares the conversion table but copies the registers, multiplicity included; the copy starts
     * with no next link.
     */
    private LeanSolutionImpl(LeanSolutionImpl theSolution) {
        mConversionTable = theSolution.mConversionTable;
        mRegisters = Arrays.copyOf(theSolution.mRegisters, theSolution.mRegisters.length);
    }

    LeanSolutionImpl(final int[] theConversionTable, final long[] theRegisters) {
        mConversionTable = theConversionTable;
        mRegisters = theRegisters;
        // Every new solution starts with multiplicity 1, overwriting whatever the array held in
        // that slot.
        mRegisters[mRegisters.length - 1] = 1;
    }

    @Override
    public void setMultiplicity(final long theMult) {
        mRegisters[mRegisters.length - 1] = theMult;
    }

    @Override
    public long getMultiplicity() {
        return mRegisters[mRegisters.length - 1];
    }

    @Override
    public Solution getNext() {
        return mNext;
    }

    @Override
    public void setNext(final Solution theSoln) {
        mNext = theSoln;
    }

    @Override
    public int[] getConversionTable() {
        return mConversionTable;
    }

    @Override
    public long[] getRegisters() {
        // Returns a copy without the multiplicity slot, so changes to it do not reach this
        // solution.
        return Arrays.copyOfRange(mRegisters, 0, mRegisters.length - 1);
    }

    long[] getRegistersInternal() { //backing array, including the multiplicity slot
        return mRegisters;
    }

    @Override
    public void clear() {
        mNext = null;
        Arrays.fill(mRegisters, 0, mRegisters.length - 1, 0);
        mRegisters[mRegisters.length - 1] = 1;
    }

    @Override
    public long get(int theIndex) {
        // Indexes past the table and unmapped indexes (-1) both read as 0.
        if (theIndex >= mConversionTable.length) {
            return 0L;
        }
        final int aLocalIndex = mConversionTable[theIndex];
        assert aLocalIndex < mRegisters.length - 1;
        return aLocalIndex >= 0 ? mRegisters[aLocalIndex] : 0L;
    }

    @Override
    public int size() {
        return mRegisters.length - 1;
    }

    @Override
    public void set(final int theIndex, final long theValue) {
        // There is no range check: an index that is unmapped or beyond the table throws
        // ArrayIndexOutOfBoundsException.
        mRegisters[mConversionTable[theIndex]] = theValue;
    }

    @Override
    public LeanSolution copy() {
        return new LeanSolutionImpl(this);
    }

    @Override
    public int hashCode() {
        // Gives the same result as Arrays.hashCode over the values without the multiplicity, which
        // keeps it consistent with equals.
        final int prime = 31;
        int result = 1;
        for (int i = 0; i < mRegisters.length - 1; i++) {
            final long element = mRegisters[i];
            final int elementHash = (int) (element ^ (element >>> 32));
            result = prime * result + elementHash;
        }
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof LeanSolutionImpl) {
            final LeanSolutionImpl aSoln = (LeanSolutionImpl) obj;
            if (mRegisters.length != aSoln.mRegisters.length) {
                return false;
            }
            for (int i = 0; i < mRegisters.length - 1; i++) {
                if (mRegisters[i] != aSoln.mRegisters[i]) {
                    return false;
                }
            }
            // The multiplicity and next link are ignored, and the conversion tables must hold
            // equal contents.
            return Arrays.equals(mConversionTable, aSoln.getConversionTable());
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        final StringBuilder aBuilder = new StringBuilder();
        // Example output: 2 x [7, 9], 2 -> 0, 5 -> 1.
        aBuilder.append(getMultiplicity()).append(" x ")
                .append(Arrays.toString(Arrays.copyOfRange(mRegisters, 0, mRegisters.length - 1)));
        for (int i = 0; i < mConversionTable.length; i++) {
            if (mConversionTable[i] >= 0) {
                aBuilder.append(", ");
                aBuilder.append(i).append(" -> ").append(mConversionTable[i]);
            }
        }
        return aBuilder.toString();
    }

    @Override
    public boolean isEmpty() {
        // The multiplicity is not checked.
        for (int i = 0; i < mRegisters.length - 1; i++) {
            if (mRegisters[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The cursor object is reused for every variable.
     */
    @Override
    public void forEach(Consumer<VariableCursor> theConsumer) {
        VariableCursor aCursor = new VariableCursor();
        // Variables are visited in ascending global index.
        for (int i = 0; i < mConversionTable.length; i++) {
            if (mConversionTable[i] >= 0) {
                aCursor.name = i;
                aCursor.valueID = mRegisters[mConversionTable[i]];
                theConsumer.accept(aCursor);
            }
        }
    }


    @Override
    public boolean all(Predicate<VariableCursor> thePredicate) {
        VariableCursor aCursor = new VariableCursor();
        for (int i = 0; i < mConversionTable.length; i++) {
            if (mConversionTable[i] >= 0) {
                aCursor.name = i;
                aCursor.valueID = mRegisters[mConversionTable[i]];
                if (!thePredicate.test(aCursor)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean compatibleWith(Solution theSolution) {
        // Compatible when every nonzero value in theSolution is either unbound (0) here or equal
        // to the value here. Example: with {2: 7} here, {2: 7, 5: 3} is compatible and {2: 8} is
        // not.
        return theSolution.all(theCursor -> {
            if (theCursor.valueID == 0L) {
                return true;
            }
            long aLocalIndex = get(theCursor.name);
            return aLocalIndex == 0L || aLocalIndex == theCursor.valueID;
        });
    }
}

/*
 * Holds one solution as value IDs in a register array laid out by its factory: the conversion
 * table maps global variable indexes to registers, and the last register is the multiplicity. A
 * value of 0 stands for an unbound variable: get returns 0 for variables outside the frame, and
 * compatibleWith ignores zeros. equals, hashCode and isEmpty look at the value registers and not
 * at the multiplicity.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * <p>Java implementation of <code>Solution</code> for projected solutions, which holds value IDs for attributes</p>
 */
class LeanSolutionImpl implements LeanSolution {

    /**
     * Link used to chain solutions into lists; copies start unlinked, and equality ignores it.
     */
    private transient Solution mNext;

    final LeanSolutionFactory mFactory;

    final transient int[] mConversionTable;
    /**
     * This is a place where actual solutions are stored. Last register is always a multiplicity.
     */
    final long[] mRegisters;

    /**
     * Clone support
     * @param theSolution source solution
     */
    LeanSolutionImpl(final LeanSolutionImpl theSolution) {
        // Shares the factory and table but copies the registers, multiplicity included.
        this.mFactory = theSolution.mFactory;
        this.mConversionTable = theSolution.mConversionTable;
        this.mRegisters = Arrays.copyOf(theSolution.mRegisters, theSolution.mRegisters.length);
    }

    /**
     * Construct solution with frame and provided registers, which are completely owned by this object
     * @param theFactory current frame
     * @param theRegisters values to be used by this solution
     */
    LeanSolutionImpl(final LeanSolutionFactory theFactory, final long[] theRegisters) {
        this.mFactory = theFactory;
        this.mConversionTable = theFactory.getConversionTable();
        this.mRegisters = theRegisters;
        // The array is taken as is, not copied, and its last slot is set to 1 as the default
        // multiplicity.
        this.mRegisters[this.mRegisters.length - 1] = 1;
    }

    @Override
    public SolutionFactory<?> getSolutionFactory() {
        return mFactory;
    }

    @Override
    public void setMultiplicity(long theMult) {
        this.mRegisters[mRegisters.length - 1] = theMult;
    }

    @Override
    public long getMultiplicity() {
        return this.mRegisters[mRegisters.length - 1];
    }

    @Override
    public Solution getNext() {
        return mNext;
    }

    @Override
    public void setNext(Solution theSoln) {
        mNext = theSoln;
    }

    @Override
    public long[] getRegisters() {
        // Returns a copy of the value registers without the multiplicity. getRegistersInternal
        // returns the live array instead, which the reader and the joiner use to write in place.
        return Arrays.copyOfRange(mRegisters, 0, mRegisters.length - 1);
    }

    long[] getRegistersInternal() {
        return this.mRegisters;
    }

    @Override
    public void clear() {
        // Resets to the unbound state: all values 0, multiplicity 1 and no link.
        mNext = null;
        Arrays.fill(mRegisters, 0, mRegisters.length - 1, 0L);
        mRegisters[mRegisters.length - 1] = 1L;
    }

    int localVar(final int var) {
        // Returns -1 both for indexes outside the table and for variables outside the frame.
        return (var >= 0 && var < mConversionTable.length) ? mConversionTable[var] : -1;
    }

    @Override
    public long get(final int theIndex) {
        // Variables beyond the table, or mapped to -1, read as 0, the unbound value.
        if (theIndex >= mConversionTable.length) {
            return 0;
        }

        final int aLocalIndex = this.mConversionTable[theIndex];
        assert aLocalIndex < mRegisters.length - 1;
        return aLocalIndex >= 0 ? mRegisters[aLocalIndex] : 0L;
    }

    @Override
    public int size() {
        return mRegisters.length - 1;
    }

    @Override
    public void set(int theIndex, long theValue) {
        // Nothing is range-checked: the variable must be in this frame, or the -1 entry or the
        // table bound makes the array access throw.
        mRegisters[mConversionTable[theIndex]] = theValue;
    }

    /**
     * Returns a deep copy of this solution
     *
     * @return a deep copy of this solution
     */
    @Override
    public LeanSolution copy() {
        return new LeanSolutionImpl(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds each value as Long.hashCode does, over value registers only, so solutions that
        // differ only in multiplicity hash alike, as equals requires.
        for (int i = 0; i < mRegisters.length - 1; i++) {
            final long element = mRegisters[i];
            final int elementHash = (int) (element ^ (element >>> 32));
            result = prime * result + elementHash;
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof LeanSolutionImpl) {

            final LeanSolutionImpl aSoln = (LeanSolutionImpl) obj;

            // Needs equal register counts, equal values and equal tables; the multiplicity and the
            // link are ignored.
            if (mRegisters.length != aSoln.mRegisters.length) {
                return false;
            } else {
                for (int i = 0; i < mRegisters.length - 1; i++) {
                    if (mRegisters[i] != aSoln.mRegisters[i]) {
                        return false;
                    }
                }
                return Arrays.equals(this.mConversionTable, aSoln.mConversionTable);
            }
        }

        return false;
    }

    @Override
    public String toString() {

        // Prints the multiplicity, the values and each global-to-register mapping, e.g. "1 x [7,
        // 9], 2 -> 0, 5 -> 1".
        final StringBuilder aBuilder = new StringBuilder().append(getMultiplicity()).append(" x ").append(Arrays.toString(Arrays.copyOfRange(mRegisters, 0, mRegisters.length - 1)));
        for (int i = 0; i < mConversionTable.length; i++) {
            if (mConversionTable[i] >= 0) {
                aBuilder.append(", ")
                        .append(i).append(" -> ").append(mConversionTable[i]);
            }
        }
        return aBuilder.toString();
    }

    @Override
    public boolean isEmpty() {
        for (int i = 0; i < mRegisters.length - 1; i++) {
            if(mRegisters[i] != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void forEach(Consumer<VariableCursor> theConsumer){
        // One cursor is reused for every variable, so the consumer must not keep it. Variables are
        // visited in ascending global index.
        VariableCursor aCursor = new VariableCursor();

        for (int i = 0; i < mConversionTable.length; i++){
            if (mConversionTable[i] >= 0) {
                aCursor.name = i;
                aCursor.valueID = mRegisters[mConversionTable[i]];
                theConsumer.accept(aCursor);
            }
        }

    }

    @Override
    public boolean all(Predicate<VariableCursor> thePredicate){
        VariableCursor aCursor = new VariableCursor();

        for (int i = 0; i < mConversionTable.length; i++){
            if (mConversionTable[i] >= 0) {
                aCursor.name = i;
                aCursor.valueID = mRegisters[mConversionTable[i]];
                if (!thePredicate.test(aCursor)){
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public boolean compatibleWith(Solution theSolution){
    	// A conflict needs both sides bound to different values, so a 0 on either side matches
    	// anything. The other solution is read by global index through its own get.
    	for (int i = 0; i < mConversionTable.length; i++) {
        	if (mConversionTable[i] >= 0) {
        		long valueID = mRegisters[mConversionTable[i]];
        		if (valueID != 0) {
        			long otherValue = theSolution.get(i);
        			if (otherValue != 0 && otherValue != valueID) {
        				return false;
        			}
        		}
        	}
        }
        
        return true;
    }
}

/*
 * Creates ArraySolutions whose register count is the factory's mSize, which starts at -1 to mean
 * unset. size and variables return new factories instead of changing this one, so a factory is
 * configured by chaining them. newSolution and getVariables refuse to run until a size has been
 * set. Joiners made here write every result into one scratch solution of mSize registers.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.base.SizeFunctions;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.IntStream;

/**
 * <p>
 * {@link SolutionFactory} implementation for {@link ArraySolution}s
 * </p>
 *
 */
public final class ArraySolutionFactory
        implements SolutionFactory<ArraySolution> {

    /**
     * The size of the internal array for the solutions to be created
     */
    private int mSize = -1;

    public ArraySolutionFactory() {
    }

    private ArraySolutionFactory(final int theSize) {
        mSize = theSize;
    }

    @Override
    public ArraySolutionFactory size(final int theSize) {
        return new ArraySolutionFactory(theSize);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public SolutionFactory variables(Collection<Integer> theVarIndexes) {
        // Enough registers to address the highest index, e.g. {0,4,2} needs 5; the max with mSize
        // means the size never shrinks, and an unset factory given no indexes becomes size 0.
        final int aVarSize = theVarIndexes.isEmpty() ? 0 : 1 + Collections.max(theVarIndexes);

        return new ArraySolutionFactory(Math.max(mSize, aVarSize));
    }

    /**
     * {@inheritDoc}
     */
    public int[] getVariables() {
        assertSize();
        // Every position from 0 to mSize-1 is reported as a variable.
        return IntStream.range(0, mSize).toArray();
    }

    private void assertSize() {
        // Throws IllegalArgumentException while mSize is still -1.
        Preconditions.checkArgument(mSize >= 0, "Size of array solutions must be set");
    }

    /**
     * {@inheritDoc}
     */
    public ArraySolution newSolution() {
        assertSize();
        return new ArraySolution(mSize);
    }

    /**
     * No size check is made and the array is used directly, so its length need not match mSize.
     */
    public ArraySolution newSolution(long[] theArray) {
        return new ArraySolution(theArray);
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public SolutionJoiner<ArraySolution> createSolutionJoiner(final Collection<Integer> theLeftVars, final Collection<Integer> theRightVars) {
        // The variable collections are ignored; each join from this joiner returns the same
        // scratch solution.
        return new ArraySolutionJoiner(new ArraySolution(mSize));
    }

    /**
     * {@inheritDoc}
     */
    public SolutionExtender createSolutionExtender(final Set<Integer> theVars) {
        return SolutionExtenders.array();
    }

    /**
     * {@inheritDoc}
     */
    public int getSolutionSize() {
        return mSize;
    }

    /**
     * {@inheritDoc}
     */
    public SizeFunction<Solution> getSizeFunction() {
        // Fixed per-solution byte estimate; with mSize 3 it is 17 + (24 + 12) = 53 bytes for every
        // solution.
        final int aAbstractSolnSize = 1 + 4 + 4 + 8;
        final int aArraySize = mSize * 8 + 4 + 8;

        return SizeFunctions.constantSize(aAbstractSolnSize + aArraySize);
    }


    public SolutionIO<Solution> getSolutionIO() {
        // I/O for array solutions is not provided; every call throws.
        throw new UnsupportedOperationException();
    }
}

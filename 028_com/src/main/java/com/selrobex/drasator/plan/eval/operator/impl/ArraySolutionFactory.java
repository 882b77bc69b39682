/*
 * Creates array-backed solutions whose slots are variable indexes and configures joiners,
 * extenders and serializers for them. Each configuring call returns a new factory, so a configured
 * size or variable set belongs to that instance only.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.SizeFunction;
import com.selrobex.common.base.SizeFunctions;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.eval.operator.mmcollections.SolutionIO;
import com.selrobex.drasator.plan.eval.operator.util.ArraySolutionSerializer;
import com.selrobex.drasator.plan.eval.operator.util.BasicSolutionSerializer;
import com.selrobex.drasator.plan.eval.operator.util.FixedSizeSolutionSerializer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.Set;
import java.util.stream.IntStream;

public final class ArraySolutionFactory implements SolutionFactory<ArraySolution> {

    /**
     * -1 means unset; methods guarded by assertSize reject that state.
     */
    private int mSize = -1;

    /**
     * Non-null only on factories made by variables; it decides which serializer is built.
     */
    private Set<Integer> mVariables = null;

    public ArraySolutionFactory() {
    }

    private ArraySolutionFactory(int theSize) {
        mSize = theSize;
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    public ArraySolutionFactory size(int theSize) {
        // The new factory has no variable set, so its serializer is the plain array one.
        return new ArraySolutionFactory(theSize);
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    public SolutionFactory variables(Collection<Integer> theVarIndexes) {
        // The array must reach the highest index: for indexes {0, 3, 5} this is 6, and an existing
        // larger size is kept, so a size-8 factory stays at 8.
        int aVarSize = theVarIndexes.isEmpty() ? 0 : 1 + Ordering.natural().max(theVarIndexes);
        ArraySolutionFactory aFactory = new ArraySolutionFactory(Math.max(mSize, aVarSize));
        aFactory.mVariables = ImmutableSet.copyOf(theVarIndexes);
        return aFactory;
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    public int[] getVariables() {
        assertSize();
        // Returns every slot index from 0 to size minus 1, including slots that no configured
        // variable uses.
        return IntStream.range(0, mSize).toArray();
    }

    private void assertSize() {
        Preconditions.checkArgument(mSize >= 0, "Size of array solutions must be set");
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    public ArraySolution newSolution() {
        assertSize();
        return new ArraySolution(mSize);
    }

    public ArraySolution newSolution(long[] theArray) {
        return new ArraySolution(theArray);
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    public SolutionJoiner<ArraySolution> createSolutionJoiner(Collection<Integer> theLeftVars, Collection<Integer> theRightVars) {
        return new ArraySolutionJoiner(new ArraySolution(mSize));
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    public SolutionExtender createSolutionExtender(Set<Integer> theVars) {
        return SolutionExtenders.array();
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    public FixedSizeSolutionSerializer createSolutionSerializer() {
        assertSize();
        // With a known variable set, only those variables are serialized; otherwise all slots are.
        return mVariables != null ? new BasicSolutionSerializer(mVariables, this) : new ArraySolutionSerializer(mSize, this);
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    public int getSolutionSize() {
        return mSize;
    }

    /**
     * {@inheritDoc}
     * </p>
     */
    @Override
    public SizeFunction<Solution> getSizeFunction() {
        // The estimate is fixed per factory: for a size of 4 it is 17 plus 4 times 8 plus 12, so
        // 61.
        int aAbstractSolnSize = 17;
        int aArraySize = mSize * 8 + 12;
        return SizeFunctions.constantSize(aAbstractSolnSize + aArraySize);
    }

    @Override
    public SolutionIO<Solution> getSolutionIO() {
        throw new UnsupportedOperationException();
    }
}

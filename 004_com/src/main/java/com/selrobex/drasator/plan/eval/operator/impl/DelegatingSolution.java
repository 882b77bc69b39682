/*
 * Wraps another Solution and passes every Solution call straight to it with no change of its own,
 * so a subclass only needs to override the methods whose behaviour differs. Because it extends
 * Guava's ForwardingObject, toString also comes from the wrapped solution through delegate().
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.ForwardingObject;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * <p>
 * A {@link Solution} implementation that delegates to another Solution implementation.
 */
public class DelegatingSolution extends ForwardingObject implements Solution {

    /**
     * The wrapped solution; every state change made through this object lands here, since the
     * wrapper keeps no state of its own.
     */
    private final Solution mSolution;

    /**
     * Create a solution that delegates to another solution.
     *
     * @param theSolution the solution to delegate to
     */
    protected DelegatingSolution(final Solution theSolution) {
        // Protected, so it is built only from a subclass or from code in the same package.
        mSolution = theSolution;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Solution delegate() {
        // Made public and narrowed to Solution, so callers can reach the wrapped solution
        // directly, not just through ForwardingObject.
        return mSolution;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        mSolution.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Solution copy() {
        // Returns the wrapped solution's own copy, so the result is not wrapped and loses any
        // behaviour a subclass adds.
        return mSolution.copy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long get(final int theIndex) {
        return mSolution.get(theIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getMultiplicity() {
        return mSolution.getMultiplicity();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Solution getNext() {
        return mSolution.getNext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void set(final int theIndex, final long theValue) {
        // Writes go straight through, so every other holder of the wrapped solution sees the new
        // value.
        mSolution.set(theIndex, theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMultiplicity(final long theMult) {
        mSolution.setMultiplicity(theMult);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setNext(final Solution theSoln) {
        // The link to the next solution is kept on the wrapped solution, not on this wrapper.
        mSolution.setNext(theSoln);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        return mSolution.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean compatibleWith(final Solution theSolution) {
        return mSolution.compatibleWith(theSolution);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return mSolution.isEmpty();
    }

    @Override
    public void forEach(final Consumer<VariableCursor> theConsumer) {
        mSolution.forEach(theConsumer);
    }

    @Override
    public boolean all(final Predicate<VariableCursor> thePredicate) {
        return mSolution.all(thePredicate);
    }
}

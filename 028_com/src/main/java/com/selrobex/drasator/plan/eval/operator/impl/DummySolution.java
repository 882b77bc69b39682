/*
 * A Solution that stores nothing: every get returns the shared static VALUE, and writes and
 * multiplicity changes are ignored. It reports itself empty, compatible with any solution and true
 * for any predicate, and it has no successor or factory. Only its size is kept, and copy gives a
 * new instance with the same size.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.function.Consumer;
import java.util.function.Predicate;

class DummySolution implements Solution {
    /**
     * Returned by every get regardless of index; it starts at Long.MIN_VALUE.
     */
    static long VALUE = Long.MIN_VALUE;
    private final int mSize;

    DummySolution() {
        mSize = 0;
    }

    DummySolution(int theSize) {
        mSize = theSize;
    }

    @Override
    public void clear() {
    }

    @Override
    public long get(int theIndex) {
        return VALUE;
    }

    @Override
    public int size() {
        return mSize;
    }

    @Override
    public void set(int theIndex, long theValue) {
    }

    @Override
    public Solution copy() {
        return new DummySolution(mSize);
    }

    @Override
    public void setMultiplicity(long theMult) {
    }

    @Override
    public long getMultiplicity() {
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
    public boolean compatibleWith(Solution theSolution) {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void forEach(Consumer<VariableCursor> theConsumer) {
    }

    @Override
    public boolean all(Predicate<VariableCursor> thePredicate) {
        return true;
    }

    @Override
    public SolutionFactory<?> getSolutionFactory() {
        return null;
    }
}

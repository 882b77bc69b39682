/*
 * A Solution that stores nothing. Every get returns the static VALUE, set, clear and
 * setMultiplicity do nothing, and it always reports itself empty, with multiplicity 0 and no next
 * solution. It is compatible with any solution, and all is true for any predicate.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.Consumer;
import java.util.function.Predicate;

class DummySolution implements Solution {

    /**
     * Static and not final, so all instances share it; a change here changes what every
     * DummySolution returns from get.
     */
    static long VALUE = Long.MIN_VALUE;

    private final int mSize;

    DummySolution() {
        // The no-argument form reports a size of 0.
        mSize = 0;
    }

    DummySolution(final int theSize) {
        mSize = theSize;
    }

    @Override
    public void clear() {

    }

    @Override
    public long get(final int theIndex) {
        return VALUE;
    }

    @Override
    public int size() {
        return mSize;
    }

    @Override
    public void set(final int theVar, final long theValue) {

    }

    @Override
    public Solution copy() {
        // Only the size carries over, since there is no other state to copy.
        return new DummySolution(mSize);
    }

    @Override
    public void setMultiplicity(final long theMult) {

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
    public void setNext(final Solution theSoln) {

    }

    @Override
    public boolean compatibleWith(final Solution theSolution) {
        // Compatible with any solution, including null, since the argument is never read.
        return true;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public void forEach(final Consumer<VariableCursor> theConsumer) {
    }

    @Override
    public boolean all(final Predicate<VariableCursor> thePredicate) {
        // True for any predicate, since forEach visits nothing.
        return true;
    }
    
}

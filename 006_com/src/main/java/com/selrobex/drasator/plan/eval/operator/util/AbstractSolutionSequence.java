/*
 * Base for solution sequences backed by a Java collection, answering membership, emptiness, size
 * and iteration directly from it; subclasses choose the collection and thus its duplicate and
 * ordering rules.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.common.iterations.Iterations;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Collection;

public abstract class AbstractSolutionSequence implements SolutionSequence {

    /**
     * The solutions
     */
    protected final Collection<Solution> mSolutions;

    /**
     * The collection is kept by reference, so later changes to it show through this sequence.
     */
    protected AbstractSolutionSequence(final Collection<Solution> theSolutions) {
        mSolutions = theSolutions;
    }

    @Override
    public void close() throws OperatorException {
        // empty
    }

    @Override
    public boolean contains(Solution theSolution) {
        return mSolutions.contains(theSolution);
    }

    @Override
    public boolean isEmpty() {
        return mSolutions.isEmpty();
    }

    @Override
    public long size() {
        return mSolutions.size();
    }

    @Override
    public Iteration<Solution, OperatorException> iteration() {
        // Each call starts a fresh iterator over the collection.
        return Iterations.toIteration(mSolutions.iterator());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Equality needs the exact same runtime class, so two different subclasses over equal
        // collections still compare unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AbstractSolutionSequence that = (AbstractSolutionSequence) o;

        return mSolutions.equals(that.mSolutions);
    }

    @Override
    public int hashCode() {
        return mSolutions != null ? mSolutions.hashCode() : 0;
    }
}

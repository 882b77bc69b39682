/*
 * Turns each solution carrying a multiplicity above one into that many solutions of multiplicity
 * one, passing solutions of multiplicity one through unchanged, and reports the argument's sort
 * type as its own. Pending repeats are held in mSameSolutions, which reset and skipTo clear.
 * Visitors are forwarded to the argument, so the operator itself is invisible to them.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.stream.Stream;

/**
 * OP to process solution multiplicity.
 *
 */
final class MultiplicityOp extends AbstractUnaryOperator {

    /**
     * Repeats still to be returned for the current input solution; empty when none are pending.
     */
    private SolutionIterator<?> mSameSolutions = SolutionIterator.empty();

    MultiplicityOp(ExecutionContext theIndex, Operator theArg) {
        super(theIndex, theArg, theArg.getSortType());
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        return new MultiplicityOp(mExecutionContext, theArg);
    }

    @Override
    protected Solution computeNext() {
        // A solution with multiplicity 0 expands to no repeats, so the loop moves on and that
        // solution is dropped.
        while (!mSameSolutions.hasNext()) {
            if (mArg.hasNext()) {
                Solution aNext = mArg.next();
                if (aNext.getMultiplicity() == 1) {
                    return aNext;
                }
                else {
                    expand(aNext);
                }
            }
            else {
                return endOfData();
            }
        }
        return (Solution) mSameSolutions.next();
    }

    /**
     * Sets the input's multiplicity to 1 and queues the same object aMult times: for multiplicity
     * 3, the one instance is returned three times, not three copies.
     */
    private void expand(Solution theSolution) {
        long aMult = theSolution.getMultiplicity();
        theSolution.setMultiplicity(1);
        mSameSolutions = SolutionIterator.of(Stream.generate(() -> theSolution).limit(aMult));
    }

    @Override
    protected void performReset() throws OperatorException {
        this.mSameSolutions = SolutionIterator.empty();
        super.performReset();
    }

    @Override
    protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
        // Pending repeats from before the skip are dropped.
        this.mSameSolutions = SolutionIterator.empty();
        Solution aNext = mArg.skipTo(theSolution);
        if (aNext == null) {
            return endOfData();
        }
        else if (aNext.getMultiplicity() != 1) {
            expand(aNext);
            // After expansion, computeNext returns the first copy, or the next input solution if there is none.
            return computeNext();
        }
        else {
            return aNext;
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        mArg.accept(theVisitor);
    }
}

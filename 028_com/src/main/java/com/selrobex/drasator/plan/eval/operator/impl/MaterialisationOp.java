/*
 * A pass-through operator that returns its argument's solutions unchanged while adding a copy of
 * each one to a sequence builder, so that the results can be replayed later through getSolutions.
 * Two counters stop a reset and re-read from caching the same prefix twice, and the built sequence
 * is created once, on first request.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

/**
 * A materialisation operator that caches the results of its
 * argument as they are read.
 */
class MaterialisationOp extends AbstractUnaryOperator {

    //the solutions.  this will be null unless getSolutions() is called.
    private SolutionSequence mSolutions;
    private final SolutionSequence.Builder mSolnListBuilder;
    

    /**
     * Set on the first read; getSolutions refuses to build before it is set.
     */
    private boolean started = false;
    /**
     * Counts reads in the current pass and is zeroed by a reset, while materializeOffset holds the
     * largest number of solutions ever cached.
     */
    private long iterationOffset = 0;
    private long materializeOffset = 0;

    /**
     * Create a new materialisation operator
     */
    MaterialisationOp(ExecutionContext theIndex, Operator theArg, SolutionSequence.Builder theBuilder) {
        super(theIndex, theArg, theArg.getSortType());
        mSolnListBuilder = theBuilder;
    }

    /**
     * Return an iterator over the solutions that have been 
     * materialised.
     */
    protected Iteration<Solution, OperatorException> getSolutions() throws OperatorException {
        // Built only once, on first request; an exception is thrown if no solution has been read
        // yet.
        if (mSolutions == null) {
            if (!started)
                throw new OperatorException("Requesting solutions for re-use before they were materialised! Probably incorrect use of materialisation operators");
            mSolutions = mSolnListBuilder.build();
        }
        return mSolutions.iteration();
    }


    @Override
    public void accept(OperatorVisitor theVisitor) {
        // Visitors are passed straight to the argument, so they never see this operator itself.
        getArg().accept(theVisitor);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        return materialiseSolution();
    }

    protected Solution materialiseSolution() throws OperatorException {
        started = true;
        if (getArg().hasNext()) {
            Solution aSoln = getArg().next();
            
            iterationOffset++;

            // Example: a first pass of 5 reads leaves materializeOffset at 5; after a reset, a
            // pass of 7 reads caches only reads 6 and 7.
            if (iterationOffset > materializeOffset) {
                materializeOffset++;
                
                mSolnListBuilder.add(aSoln.copy());
            }

            return aSoln;
        }
        else {
            return endOfData();
        }
    }

    protected void performReset() throws OperatorException {
        iterationOffset = 0;
    }

    @Override
    public String toString() {
        return "MaterialisationOp(" + hashCode() +")";
    }
}

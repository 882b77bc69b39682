/*
 * Produces the argument's solutions in sorted order by materialising all of them on first demand.
 * The first computeNext or computeSkipTo call runs init, which drains the argument into a sorted
 * builder, builds a sequence and opens its iteration. Later calls only read that iteration. When
 * it runs out, or close is called, cleanup releases the sequence and the iteration.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIteration;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SortOperator;

/**
 * Sort the given result by the specified key.
 *
 */
final class SortOp extends AbstractUnaryOperator implements SortOperator {


    private final SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> mBuilderFactory;
    private SkippingIteration<Solution, OperatorException> mResultIter = null;
    private SolutionSequence.SortedSolutionSequence mSequence;

    SortOp(final ExecutionContext theExecutionContext, final Operator theOp, final SortType theSortType, final SolutionSequence.BuilderFactory<SolutionSequence.SortedBuilder> theBuilderFactory) {
        super(theExecutionContext, theOp, theSortType);
        mBuilderFactory = theBuilderFactory;
    }

    @Override
    public void close() throws OperatorException {
        // cleanup runs even if the parent close throws.
        try {
            super.close();
        } finally {
            // clean any resources used in result iter
            cleanup();
        }
    }

    private void cleanup() throws OperatorException {
        // mSequence is nulled in finally so a later cleanup does not close it again. The iterator
        // is closed even if closing the sequence fails.
        try {
            if (mSequence != null) {
                mSequence.close();
            }
        }
        finally {
            mSequence = null;
            if (mResultIter != null) {
                mResultIter.close();
            }
        }
    }

    @Override
    public Solution computeNext() throws OperatorException {
        if (mResultIter == null) {
            init();
        }

        if (mResultIter.hasNext()) {
            return mResultIter.next();
        }

        cleanup();
        return endOfData();
    }

    private void init() throws OperatorException {
        SolutionSequence.SortedBuilder aBuilder = mBuilderFactory.get();
        try {
            Operator aArg = getArg();
            while (aArg.hasNext()) {
                // Every solution is copied before it is handed to the builder.
                aBuilder.add(aArg.next().copy());
            }
            // Cancellation is checked after the full drain and before the sort is built.
            checkCanceled();
            mSequence = aBuilder.build();
            mResultIter = mSequence.iteration();
        } finally {
            // The builder is closed whether building succeeds or throws.
            aBuilder.close();
        }
    }

    @Override
    protected Solution computeSkipTo(Solution theSoln) throws OperatorException {
        if (mResultIter == null) {
            init();
        }

        // A null result means the iteration has nothing left to offer, so the sorted data is
        // released and this operator ends.
        Solution aSoln = mResultIter.skipTo(theSoln);
        if (aSoln != null) {
            return aSoln;
        }

        cleanup();
        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {

        return "Sort[sort key=" + getSortKey() + "]";
    }


    @Override
    public int getSortKey() {
        // Only a single sort key is exposed, and toString reports it.
        return getSortType().getSingleSortKey();
    }
}

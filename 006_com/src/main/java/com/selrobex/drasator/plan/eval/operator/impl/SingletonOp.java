/*
 * Operator that returns one given solution on the first computeNext and reports end of data on
 * every later call. It has a null context, is unsorted, and getSolution exposes the same solution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;

final class SingletonOp extends AbstractOperator implements SingletonOperator {
    /**
     * Flips to false after the solution is handed out, so it is produced at most once.
     */
    private boolean hasNext = true;
    private final Solution mSolution;

    public SingletonOp(final Solution theSolution) {
        super(null, SortType.UNSORTED);
        mSolution = theSolution;
    }

    @Override
    public String toString() {
        return "Singleton(" + mSolution + ")";
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (!hasNext) {
            return endOfData();
        }
        else {
            hasNext = false;
            return mSolution;
        }
    }

    @Override
    public Solution getSolution() {
        return mSolution;
    }
}

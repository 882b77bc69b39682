/*
 * Concatenates several operators into one stream: all of one operator's solutions are returned
 * before moving to the next, in the LinkedHashSet's insertion order. The constructor selects the
 * first operator, computeNext moves past exhausted ones, and accept forwards the visitor to every
 * member. The output is reported as UNSORTED whatever order the members have.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.LinkedHashSet;

final class PipelineOp extends AbstractOperator {

    private Iteration<Solution, OperatorException> mIter;

    private final Iterator<Operator> mOperatorsIterator;

    private final LinkedHashSet<Operator> mOperators;

    PipelineOp(LinkedHashSet<Operator> theOperators) {
        super(null, SortType.UNSORTED);

        mOperators = theOperators;
        mOperatorsIterator = theOperators.iterator();

        // An empty set leaves mIter null, so the first computeNext ends immediately.
        mIter = mOperatorsIterator.hasNext() ? mOperatorsIterator.next() : null;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        for (Operator op : mOperators) {
            op.accept(theVisitor);
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        while (mIter != null) {
            if (mIter.hasNext()) {
                return mIter.next();
            }
            else {
                // The loop continues instead of returning, so empty operators in the middle of the
                // sequence are skipped.
                mIter = mOperatorsIterator.hasNext() ? mOperatorsIterator.next() : null;
            }
        }

        return endOfData();
    }


}

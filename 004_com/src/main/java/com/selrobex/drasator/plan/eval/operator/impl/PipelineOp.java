/*
 * Concatenates several operators into one stream. Each operator is itself an iterator of solutions
 * and is drained fully, in the set's insertion order, before the next one starts. The constructor
 * and performReset both prime mIter with the first operator, and computeNext skips exhausted ones.
 * An empty set ends at once.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Returns all solutions of each operator in turn, in the order of the given set.
 */
final class PipelineOp extends AbstractOperator {

    private final LinkedHashSet<Operator> mOperators;

    private Iterator<Solution> mIter;

    private Iterator<Operator> mOperatorsIterator;

    PipelineOp(LinkedHashSet<Operator> theOperators) {
        // No execution context, and no ordering holds across the concatenated outputs.
        super(null, SortType.UNSORTED);
        mOperators = theOperators;

        mOperatorsIterator = mOperators.iterator();
        mIter = mOperatorsIterator.hasNext() ? mOperatorsIterator.next() : null;
    }

    @Override
    public Set<Integer> getVars() {
        // Union of every child's variables.
        return mOperators.stream().flatMap(theOp -> theOp.getVars().stream()).collect(Collectors.toSet());
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        // The visitor goes to each child, not to the pipeline itself.
        for (Operator op : mOperators) {
            op.accept(theVisitor);
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        while (mIter != null) {
            if (mIter.hasNext()) {
                return mIter.next();
            } else {
                // Moves to the next operator; null once all are used, which ends the loop.
                mIter = mOperatorsIterator.hasNext() ? mOperatorsIterator.next() : null;
            }
        }

        return endOfData();
    }

    protected void performReset() throws OperatorException {
        for (Operator op : mOperators) {
            // Children are rewound first, so the restarted walk reads each of them from the start.
            op.reset();
        }

        mOperatorsIterator = mOperators.iterator();
        mIter = mOperatorsIterator.hasNext() ? mOperatorsIterator.next() : null;
    }
}

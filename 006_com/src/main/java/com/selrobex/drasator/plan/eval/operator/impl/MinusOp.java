/*
 * Computes a set difference: it returns the left child's solutions that have no compatible
 * solution in the right child. On the first call to computeNext the whole right child is drained
 * into a table keyed on the shared variables, and that table is reused for the rest of the run.
 * Left solutions are then streamed one at a time and checked against the table.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.util.ImmutableMapSolutionTable;

import java.util.Collection;

final class MinusOp extends AbstractBinaryOperator implements MinusOperator {

    private SolutionTable mTable;
    private final Collection<Integer> mSharedVars;

    protected MinusOp(ExecutionContext theIndex, Operator theLeft, Operator theRight, Collection<Integer> theShared) {
        super(theIndex, theLeft, theRight);
        mSharedVars = theShared;
    }

    @Override
    public String toString() {
        return "Minus";
    }

    /**
     * Closes the parent and child iterators
     *
     * @throws OperatorException
     */
    @Override
    public void close() throws OperatorException {
        try {
            super.close();
        }
        finally {
            // The right child is closed even if super.close() throws.
            if (mRight != null) {
                mRight.close();
            }
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        // The table is built only once, so the right child is read in full before the first left
        // solution is taken.
        if (mTable == null) {
            // With no shared variables the right child is never read and an empty table is used.
            if (mSharedVars.isEmpty()) {
                mTable = SolutionTables.empty();
            }
            else {
                SolutionTable.SolutionTableBuilder aBuilder = ImmutableMapSolutionTable.builder(mSharedVars);
                while (getRightArg().hasNext()) {
                    Solution aRight = getRightArg().next();
                    // Right solutions with zero multiplicity are left out, so they cannot remove
                    // any left solution.
                    if (aRight.getMultiplicity() > 0) {
                        aBuilder.add(aRight.copy());
                    }
                }
                try {
                    mTable = aBuilder.build();
                }
                finally {
                    // The builder is closed even when build() throws.
                    aBuilder.close();
                }
            }
        }

        while (getLeftArg().hasNext()) {
            Solution aSoln = getLeftArg().next();
            if (aSoln.getMultiplicity() == 0) {
                continue;
            }
            Iteration<Solution, OperatorException> aIter = mTable.compatibleWith(aSoln);
            try {
                // A left solution is returned only when the table has no compatible entry. For
                // example, a left row with x=1 is dropped if some right row has x=1.
                if (!aIter.hasNext()) {
                    return aSoln;
                }
            }
            finally {
                // The lookup iterator is closed before the solution is returned.
                aIter.close();
            }
        }

        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}

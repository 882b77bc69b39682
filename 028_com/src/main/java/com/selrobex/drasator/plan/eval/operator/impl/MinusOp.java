/*
 * Removes from the left input every solution that has a compatible solution in the right input,
 * emitting the survivors in left order. The right input is drained into a SolutionTable the first
 * time computeNext or computeSkipTo runs, and each left solution is then probed against it through
 * existsOnTheRight. close releases the table, and copyForArguments hands the built table to a copy
 * when the right operand is the same operator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.google.common.collect.Iterators;

class MinusOp extends AbstractBinaryOperator implements MinusOperator {
    /**
     * Null until first use, filled from the right input, and null again after close.
     */
    private SolutionTable mTable;
    private final SolutionTable.SolutionTableBuilderFactory<?> mTableBuilderFactory;
    /**
     * Variables checked value by value in existsOnTheRight, where a value of 0 is treated as
     * unbound.
     */
    private final int[] mNonAssuredVars;

    MinusOp(final ExecutionContext theIndex, final Operator theLeft, final Operator theRight, int[] theNonAssuredVars, SolutionTable.SolutionTableBuilderFactory<?> theTableBuilderFactory) {
        // Output reuses the left sort type because only left solutions are returned, in their
        // original order.
        super(theIndex, theLeft, theRight, theLeft.getSortType());

        mTableBuilderFactory = theTableBuilderFactory;
        mNonAssuredVars = theNonAssuredVars;
    }

    @Override
    public String toString() {
        return "Minus";
    }

    @Override
    public final void close()
            throws OperatorException {
        try {
            super.close();
        }
        finally {
            // Inside finally so the table is released even when closing the inputs throws.
            if (mTable != null) {
                mTable.close();
                mTable = null;
            }
        }
    }

    @Override
    public BinaryOperator copyForArguments(final Operator theLeft, final Operator theRight) {
        MinusOp aOp = new MinusOp(mExecutionContext, theLeft, theRight, mNonAssuredVars, mTableBuilderFactory);
        // Sharing the table saves draining the same right operand again; a different right operand
        // gets a fresh table built on first use.
        if (theRight == mRight) {
            aOp.mTable = mTable;
        }
        return aOp;
    }

    SolutionTable buildSolutionTable() {
        final Operator aRight = getRightArg();
        try (SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get()) {
            // Consumes the whole right input, which yields nothing more afterwards.
            aRight.forEachRemaining(aBuilder::add);
            return aBuilder.build();
        }
    }

    @Override
    protected Solution computeSkipTo(final Solution theSolution)
            throws OperatorException {
        // Only the left needs skipping because the right side is held entirely in the table.
        Solution aLeft = mLeft.skipTo(theSolution);
        if (aLeft == null) {
            return endOfData();
        }
        if (mTable == null) {
            mTable = buildSolutionTable();
        }
        if (!existsOnTheRight(aLeft, mTable, mNonAssuredVars)) {
            return aLeft;
        }
        // The skipped-to solution is excluded, so scanning resumes from the next left solution.
        return computeNext();
    }

    @Override
    protected Solution computeNext()
            throws OperatorException {
        if (mTable == null) {
            mTable = buildSolutionTable();
        }

        while (mLeft.hasNext()) {
            final Solution aSoln = mLeft.next();

            if (!existsOnTheRight(aSoln, mTable, mNonAssuredVars)) {
                return aSoln;
            }
        }
        return endOfData();
    }

    static boolean existsOnTheRight(Solution theLeftSolution, SolutionTable theRightSolutions, int[] theNonAssuredVariables) throws OperatorException {
        try (CloseableIterator<Solution> aRightSolutions = theRightSolutions.compatibleWith(theLeftSolution)) {
            // With no non-assured variables, any compatible right solution is enough to exclude
            // the left one.
            if (theNonAssuredVariables.length == 0) {
                return aRightSolutions.hasNext();
            }

            // a right solution matches unless a non-assured variable is bound on both sides to different values
            return Iterators.any(aRightSolutions, theRightSoln -> {
                for (int aVar : theNonAssuredVariables) {
                    long aLeftVal = theLeftSolution.get(aVar);
                    // Example: left binds the variable to 5 and right to 7, so this right solution
                    // is not a match; if either side is 0 it still matches.
                    if (aLeftVal != 0) {
                        long aRightVal = theRightSoln.get(aVar);
                        if (aRightVal != 0 && aRightVal != aLeftVal) {
                            return false;
                        }
                    }
                }
                return true;
            });
        }
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}

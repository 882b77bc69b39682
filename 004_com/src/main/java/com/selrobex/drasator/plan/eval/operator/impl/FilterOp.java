/*
 * Passes through only those solutions of its argument operator for which the filter expression's
 * effective boolean value is true, and keeps the argument's sort order. One ValueSolution is
 * reused for every test and pointed at each incoming solution together with the execution
 * mappings. Expressions in the filter that hold resources are closed when the operator closes.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.FilterOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.google.common.base.Throwables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FilterOp extends AbstractUnaryOperator implements FilterOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterOp.class);

    private final Expression mFilter;

    private final ValueSolution mValueSolution;

    FilterOp(ExecutionContext theIndex, Operator theArg, Expression theProvider) {
        super(theIndex, theArg, theArg.getSortType());
        mFilter = theProvider;

        // Both parts start null; passesFilter fills them before each evaluation.
        mValueSolution = new ValueSolution(null, null);
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Expression getConstraint() {
        return mFilter;
    }

    @Override
    public String toString() {
        return "Filter(" + mFilter + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        while (getArg().hasNext()) {
            Solution aSoln = getArg().next();

            if (passesFilter(aSoln)) {
                return aSoln;
            }
        }

        return endOfData();
    }

    @Override
    protected Solution computeSkipTo(Solution theSoln) throws OperatorException {
        // The solution landed on is tested; if it fails, the scan moves forward with computeNext
        // rather than skipping again.
        Solution aSoln = getArg().skipTo(theSoln);
        if (aSoln  == null) {
            return endOfData();
        }
        if (passesFilter(aSoln)) {
            return aSoln;
        }
        return computeNext();
    }

    private boolean passesFilter(Solution theSoln) {
        mValueSolution.set(theSoln, mExecutionContext.getMappings());

        try {
            // An IllegalArgumentException from evaluation is logged, and the solution is dropped
            // rather than the exception propagated.
            return EvalUtil.ebv(mFilter.evaluate(mValueSolution)).isTrue();
        } catch (IllegalArgumentException iae) {
            LOGGER.warn("Uncaught exception in a FILTER expression {}", mFilter, iae);
            return false;
        }
    }

    @Override
    public void close() throws OperatorException {
        super.close();
        // Closeables inside the expression are closed after the operator itself. An
        // OperatorException raised while closing one is rethrown.
        Expressions.closeCloseables(mFilter, e -> Throwables.throwIfInstanceOf(e, OperatorException.class));
    }
}

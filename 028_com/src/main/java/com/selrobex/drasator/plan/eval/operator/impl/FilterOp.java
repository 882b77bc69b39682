package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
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

/**
 * An operator that provides filtered sub-sets of the underlying operator.
 * <p>
 * The resulting filtering depends on the instantiating {@link Expression filter expression}.
 *
 */
final class FilterOp extends AbstractUnaryOperator implements FilterOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterOp.class);

    private final Expression mFilter;

    private final ValueSolution mValueSolution;

    FilterOp(ExecutionContext theIndex,
             Operator theArg,
             Expression theProvider) {
        // Filtering only drops solutions, so the argument's sort order carries over.
        super(theIndex, theArg, theArg.getSortType());
        mFilter = theProvider;
        // One ValueSolution is reused for every solution tested, so passesFilter keeps per-call
        // state in this field.
        mValueSolution = new ValueSolution(null, null);
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        return new FilterOp(mExecutionContext, theArg, mFilter);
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
        // scan until you find one which passes the filter 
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
        // skip to the provided target; if it passes the filter return it,
        // otherwise, go to the next one

        Solution aSoln = getArg().skipTo(theSoln);

        if (aSoln == null) {
            return endOfData();
        }
        else if (passesFilter(aSoln)) {
            return aSoln;
        }
        else {
            // The skip target failed the filter, so a linear scan continues from the argument's
            // current position.
            return computeNext();
        }
    }

    /**
     * Check to see if the current solution passes the filter or not.
     *
     * @param theSoln the solution to filter
     * @return if it has passed the filter
     */
    private boolean passesFilter(Solution theSoln) {
        mValueSolution.set(theSoln, mExecutionContext.getMappings());

        try {
            // The solution passes only when the effective boolean value is true. An
            // IllegalArgumentException counts as a failed filter and is logged, while other
            // exceptions propagate.
            return EvalUtil.ebv(mFilter.evaluate(mValueSolution)).isTrue();
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Uncaught exception in a FILTER expression {}", mFilter, e);
            return false;
        }
    }

    @Override
    public void close() throws OperatorException {
        // Both the operator and any closeable parts of the filter expression are registered, so
        // each is closed even if another fails.
        AutoCloser autoCloser = AutoCloser.create();
        autoCloser.register(() -> super.close());
        Expressions.registerCloseables(mFilter, autoCloser);
        try {
            autoCloser.close();
        } catch (Throwable e) {
            // OperatorException is rethrown unchanged. Any other throwable is wrapped.
            Throwables.throwIfInstanceOf(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }
}

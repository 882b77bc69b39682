package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.EmptyOperator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collections;
import java.util.Set;

/**
 * An empty operator.
 * <p>
 * Always returns that the underlying iterator is {@link Iterator#hasNext() empty} and that {@link FlowControl#endOfData() end of data} has been
 * reached.
 */
public final class EmptyOp extends AbstractOperator implements EmptyOperator {

    public EmptyOp(final ExecutionContext theExecutionContext) {
        // No solutions are produced, so there is no order to report.
        super(theExecutionContext, SortType.UNSORTED);
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "Empty";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // A canceled query still raises here even though there is nothing to produce.
        checkCanceled();
        return endOfData();
    }

    @Override
    protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
        checkCanceled();
        return endOfData();
    }

    @Override
    protected void performReset() {
        // No exceptions thrown, no work done 
    }

    @Override
    public Set<Integer> getVars() {
        // Nothing is ever bound, so no variables are reported.
        return Collections.emptySet();
    }
}

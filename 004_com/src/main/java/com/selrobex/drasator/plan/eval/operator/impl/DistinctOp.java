/*
 * Passes each solution of its argument through with its multiplicity set to 1 and keeps the
 * argument's sort type; solutions are never compared with each other here.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DistinctOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

final class DistinctOp extends AbstractUnaryOperator implements DistinctOperator {

    public DistinctOp(final ExecutionContext theIndex, final Operator theArg) {
        // Output order is exactly the argument's order, so the argument's sort type is passed on.
        super(theIndex, theArg, theArg.getSortType());
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "Distinct";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (getArg().hasNext()) {
            Solution aSoln = getArg().next();

            // Changes the argument's own solution object in place, not a copy.
            aSoln.setMultiplicity(1);

            return aSoln;
        }
        
        return endOfData();
    }

    @Override
    protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        // Skipping is passed to the argument, and a null result means the argument has no solution
        // at or past the target.
        Solution aSoln = getArg().skipTo(theSoln);

        if (aSoln == null) {
            return endOfData();
        }

        aSoln.setMultiplicity(1);

        return aSoln;
    }
}

/*
 * Performs a SPARQL COPY between the source and destination graphs given at construction.
 * computeNext passes the whole job to the base class's updateGraphs with the COPY mode and returns
 * its result.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.drasator.stark.Resource;

/**
 * Operator to copy data between graphs via SPARQL Update
 *
 */
final class CopyOperatorImpl extends AbstractGraphUpdateOperator implements CopyOperator {

    public CopyOperatorImpl(ExecutionContext theConn, boolean theSilent, Resource theSourceGraph, Resource theDestGraph) {
        super(theConn, theSilent, theSourceGraph, theDestGraph);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // All checks and data movement happen in updateGraphs; this class only chooses the COPY
        // mode.
        return updateGraphs(GraphUpdateOp.COPY);
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}

/*
 * Produces no solutions; its only work is the assertSourceNotExists check on the given graph, and
 * nothing is written through the index connection here.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;

import org.openrdf.model.Resource;

final class CreateOperatorImpl extends AbstractGraphUpdateOperator implements CreateOperator {

    CreateOperatorImpl(ExecutionContext theConn, boolean theSilent, Resource theSourceGraph) {
        super(theConn, theSilent, theSourceGraph, null);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // The check runs on the first computeNext, before end of data is signalled.
        assertSourceNotExists();
        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}

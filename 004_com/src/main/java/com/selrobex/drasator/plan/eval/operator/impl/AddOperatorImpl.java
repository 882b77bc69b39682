/*
 * Implements the ADD graph update by handing the shared graph-update routine the ADD mode; the
 * silent flag, source and destination graphs and options go to the base class.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.drasator.stark.Resource;

final class AddOperatorImpl extends AbstractGraphUpdateOperator implements AddOperator {

    public AddOperatorImpl(final ExecutionContext theConn,
                           final boolean theSilent,
                           final Resource theSourceGraph,
                           final Resource theDestGraph,
                           final Options theOptions) {
        super(theConn, theSilent, theSourceGraph, theDestGraph, theOptions);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        return updateGraphs(GraphUpdateOp.ADD);
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}

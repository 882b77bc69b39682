/*
 * Carries out a graph ADD update: construction hands the silent flag and the source and
 * destination graphs to the graph update base, and computing the next result runs the shared
 * updateGraphs routine with GraphUpdateOp.ADD. Visitors receive the operator itself.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.drasator.stark.Resource;

final class AddOperatorImpl extends AbstractGraphUpdateOperator implements AddOperator {

	public AddOperatorImpl(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph, final Resource theDestGraph) {
		super(theConn, theSilent, theSourceGraph, theDestGraph);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		return updateGraphs(GraphUpdateOp.ADD);
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}

/*
 * Performs a graph MOVE update by passing GraphUpdateOp.MOVE to the updateGraphs routine of
 * AbstractGraphUpdateOperator, which gets the silent flag and the source and destination graphs
 * from the constructor; computeNext returns that routine's result.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;
import com.drasator.stark.Resource;

final class MoveOperatorImpl
	extends AbstractGraphUpdateOperator
	implements MoveOperator {

	public MoveOperatorImpl(ExecutionContext theConn, boolean theSilent, Resource theSourceGraph, Resource theDestGraph) {
		super(theConn, theSilent, theSourceGraph, theDestGraph);
	}

	@Override
	protected Solution computeNext()
			throws OperatorException {
		return updateGraphs(GraphUpdateOp.MOVE);
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}

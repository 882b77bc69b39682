/*
 * Runs a graph COPY from the source graph to the destination graph with the given options. All of
 * the work is delegated to the shared updateGraphs, whose result computeNext returns.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.drasator.stark.Resource;

final class CopyOperatorImpl extends AbstractGraphUpdateOperator implements CopyOperator {

	public CopyOperatorImpl(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph, final Resource theDestGraph, final Options theOptions) {
		super(theConn, theSilent, theSourceGraph, theDestGraph, theOptions);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// The COPY operation tag selects what updateGraphs does with the source and destination
		// graphs.
		return updateGraphs(GraphUpdateOp.COPY);
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

}

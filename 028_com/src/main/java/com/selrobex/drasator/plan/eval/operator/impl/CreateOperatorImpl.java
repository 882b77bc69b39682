package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.drasator.stark.Resource;

final class CreateOperatorImpl extends AbstractGraphUpdateOperator implements CreateOperator {

	/**
	 * Create a new Create operator
	 * 
	 * @param theContext The connection to the repo.
	 * @param theSilent whether to do the update in silent mode or not.
	 * @param theGraph the graph to create.
	 */
	CreateOperatorImpl(ExecutionContext theContext, boolean theSilent, Resource theGraph) {
		// A create names only one graph, so the last argument is null.
		super(theContext, theSilent, theGraph, null);}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Any failure from the existence check surfaces here as an OperatorException. Otherwise
		// the operator ends at once and never yields a solution.
		assertSourceNotExists();
		return endOfData();
	}

    @Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}

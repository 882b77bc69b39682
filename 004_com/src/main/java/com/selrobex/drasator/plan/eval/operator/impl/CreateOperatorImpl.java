/*
 * Runs a graph CREATE, which has no destination graph. computeNext only asserts that the source
 * graph does not already exist, then returns endOfData without producing any solution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.drasator.stark.Resource;

final class CreateOperatorImpl extends AbstractGraphUpdateOperator implements CreateOperator {

	CreateOperatorImpl(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph) {
		super(theConn, theSilent, theSourceGraph, null);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// Any refusal comes from this check, before endOfData is returned.
		assertSourceNotExists();
		return endOfData();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

}

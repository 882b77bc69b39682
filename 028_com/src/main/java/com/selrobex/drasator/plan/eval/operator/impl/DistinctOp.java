/*
 * Passes every solution of its argument through unchanged except that its multiplicity is set to
 * 1, and keeps the argument's sort type. Both plain iteration and skipTo go through the argument,
 * so ordering and seeking are whatever the argument provides.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DistinctOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

final class DistinctOp extends AbstractUnaryOperator implements DistinctOperator {

	public DistinctOp(ExecutionContext theIndex, Operator theArg) {
		super(theIndex, theArg, theArg.getSortType());
	}

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		return new DistinctOp(mExecutionContext, theArg);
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
			aSoln.setMultiplicity(1);
			return aSoln;
		}

		return endOfData();
	}

	@Override
	protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {
		// A null from the argument's skipTo means there is no solution at or past the target, and
		// this operator ends as well.
		Solution aSoln = getArg().skipTo(theSoln);

		if (aSoln == null) {
			return endOfData();
		}

		aSoln.setMultiplicity(1);

		return aSoln;
	}
}

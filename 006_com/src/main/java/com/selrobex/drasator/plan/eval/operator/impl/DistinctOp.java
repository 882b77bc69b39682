/*
 * Passes through input solutions whose multiplicity is positive, setting each one's multiplicity
 * to 1, and drops those with zero or negative multiplicity. Both forward iteration and skip-to
 * requests go to the single input operator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DistinctOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * <p>An physical operator which returns only unique solutions.</p>
 *
 */
final class DistinctOp extends AbstractUnaryOperator implements DistinctOperator {

	/**
	 * <p>Create a new DistinctOp.</p>
	 *
	 * @param theIndex the database the execute against
	 * @param theArg   the input to this operator
	 */
	public DistinctOp(ExecutionContext theIndex, Operator theArg) {
		super(theIndex, theArg);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "Distinct";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Solution computeNext() throws OperatorException {
		while (getArg().hasNext()) {
			Solution aSoln = getArg().next();
			// A solution with multiplicity 3 is returned once with multiplicity 1. One with
			// multiplicity 0 is skipped and the loop reads the next.
			if (aSoln.getMultiplicity() > 0) {
				// The input's own solution object is changed in place; no copy is made.
				aSoln.setMultiplicity(1);
				return aSoln;
			}
		}

		return endOfData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Solution computeSkipTo(Solution theSoln) throws OperatorException {
		Solution aSoln = getArg().skipTo(theSoln);
		if (aSoln == null) {
			return endOfData();
		}

		if (aSoln.getMultiplicity() > 0) {
			aSoln.setMultiplicity(1);
			return aSoln;
		}
		else {
			// When the solution reached by the skip is not kept, scanning carries on forward with
			// plain next calls from the input's current position.
			return computeNext();
		}
	}
}

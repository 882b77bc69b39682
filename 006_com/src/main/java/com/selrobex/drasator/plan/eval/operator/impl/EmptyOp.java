/*
 * A leaf operator that produces no solutions: both next and skip-to end the data at once. It is
 * built without an execution context and reports itself as unsorted.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.EmptyOperator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * <p>A physical operator that evaluates to an empty result.</p>
 *
 */
final class EmptyOp extends AbstractOperator implements EmptyOperator {

	/**
	 * <p>Create a new empty op.</p>
	 */
	public EmptyOp() {
		// No method in this class reads the execution context, so passing null here is not used
		// anywhere below.
		super(null, SortType.UNSORTED);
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
		return "Empty";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Solution computeNext() throws OperatorException {
		return endOfData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
		return endOfData();
	}
}

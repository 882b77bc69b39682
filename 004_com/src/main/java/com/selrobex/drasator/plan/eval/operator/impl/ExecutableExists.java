/*
 * Evaluates an EXISTS filter expression by looking up the current bindings in a table built from
 * the sub-plan, and yields true when the table holds any compatible solution. The table is built
 * once, keyed on the given lookup variables, and every copy shares it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

class ExecutableExists extends Exists implements AutoCloseable {

	private boolean mClosed;
	private final VariableReplacementSolutionTable mLookupTable;

	ExecutableExists(final PlanNode theRoot, ExecutionContext theExecCxt, int[] theLookupVariables) {
		super(theRoot);
		mClosed = false;
		mLookupTable = new VariableReplacementSolutionTable(theRoot, theExecCxt, theLookupVariables);
	}

	private ExecutableExists(VariableReplacementSolutionTable theTable) {
		super(theTable.getNode());
		mClosed = false;
		mLookupTable = theTable;
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(ValueSolution theValueSolution) {

		// This guard against use after close runs only when assertions are enabled.
		assert !mClosed;

		return ValueOrError.Boolean.of(!CloseableIterator.isEmpty(mLookupTable.compatibleWith(theValueSolution.getBindings())));
	}

	/**
	 * A copy shares this expression's lookup table, so closing any copy closes the table the
	 * others use, while their own mClosed flags stay false.
	 */
	@Override
	public Exists copy() {
		return new ExecutableExists(mLookupTable);
	}

	@Override
	public void close()
			throws Exception {
		// The flag is set in finally, so the expression counts as closed even when closing the
		// table throws.
		try {
			mLookupTable.close();
		}
		finally {
			mClosed = true;
		}
	}

	boolean isClosed() {
		return mClosed;
	}
}

/*
 * Base class for group-by operators over one input that keep the input's sort type. It records the
 * grouping columns and the input's single sort key, and it supplies a helper that skips solutions
 * whose multiplicity is not positive.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collection;

abstract class GroupifyAbstractOp extends AbstractUnaryOperator implements GroupByOperator {

	private final Collection<Integer> mVars;
    protected final int mSortVar;

	protected GroupifyAbstractOp(final ExecutionContext theIndex,
							  final Operator theArg,
							  final Collection<Integer> theVars) {
		// The output reports the input's sort type, so the sort key read below is also this
		// operator's.
		super(theIndex, theArg, theArg.getSortType());
		mVars = theVars;
        mSortVar = theArg.getSortType().getSingleSortKey();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Integer> getGroupVars() {
		return mVars;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

    /**
     * Returns null when the input runs out before any solution with positive multiplicity appears.
     * Any solutions skipped on the way are consumed.
     */
    protected Solution getFirstSolution(Operator theOp) throws OperatorException {
        while (theOp.hasNext()) {
            Solution aSoln = theOp.next();
            if (aSoln.getMultiplicity() > 0) {
                return aSoln;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "Groupify";
    }
}

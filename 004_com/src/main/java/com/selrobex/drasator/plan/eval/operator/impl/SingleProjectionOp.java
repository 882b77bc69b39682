/*
 * Wraps a child operator and maps each of its solutions through at most one projection expression,
 * both for sequential reads and for skipTo. Both paths go through project, which writes into the
 * mSolution field and returns that same object every time, so a caller must use each result before
 * asking for the next.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.google.common.collect.Iterables;

/**
 * <p>Projects the results of a child operator based on specific projection clause.</p>
 *
 */
final class SingleProjectionOp extends AbstractProjectionOp {

	/**
	 * Null for a projection of no expression (an empty template); getOnlyElement throws for more than one.
	 */
	private final ProjectionExpression mProj;

	SingleProjectionOp(final ExecutionContext theIndex, final Operator theArg, final Projection theProj, SortType theSortType) {
		super(theIndex, theArg, theProj, theSortType);
		mProj = Iterables.getOnlyElement(theProj, null);
	}

	SingleProjectionOp(final ExecutionContext theIndex, final Operator theArg, final Projection theProj) {
		// The child's sort order is kept only if the projected variables include its single sort
		// key; otherwise the output is declared UNSORTED.
		super(theIndex, theArg, theProj, theProj.getProjectedVariables().contains(theArg.getSortType().getSingleSortKey()) ? theArg.getSortType() : SortType.UNSORTED);
		mProj = Iterables.getOnlyElement(theProj, null);
	}

	@Override
	public String toString() {
		return "Projection(" + mProjection + ")";
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (getArg().hasNext() == false) {
			return endOfData();
		}
		return project(getArg().next());
	}

	@Override
	protected Solution computeSkipTo(Solution theSoln) throws OperatorException {
		final Solution aSoln = getArg().skipTo(theSoln);
		// A null from the child's skipTo means there is no solution at or past the target, so this
		// ends the stream.
		if (aSoln == null) {
			return endOfData();
		}
		return project(aSoln);
	}

	protected Solution project(final Solution theSoln) throws OperatorException {
		// Multiplicity is copied before the null check, so an empty projection still reports how
		// many times the child row counts.
		mSolution.setMultiplicity(theSoln.getMultiplicity());
		
		if (mProj == null) {
			return mSolution;
		}		
		

		mValueSolution.set(theSoln, getMappings());
		
		mProj.apply(mValueSolution, mSolution);

		return mSolution;
	}

}

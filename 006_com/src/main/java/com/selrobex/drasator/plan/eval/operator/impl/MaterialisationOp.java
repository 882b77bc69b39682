/*
 * Passes its argument's solutions through unchanged while buffering a copy of each one. Other
 * operators can then replay the buffer through getSolutions. The buffer is built from whatever has
 * been pulled by the first getSolutions call, and then reused.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.iterations.Iteration;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

class MaterialisationOp extends AbstractUnaryOperator {

	/** The materialised solutions */
	private SolutionSequence mSolutions;

	private final SolutionSequence.Builder mSolnListBuilder;

	private boolean started = false;

	MaterialisationOp(final ExecutionContext theIndex,
					  final Operator theArg, final SolutionSequence.Builder theBuilder) {
		super(theIndex, theArg, theArg.getSortType());
		mSolnListBuilder = theBuilder;
	}

	protected Iteration<Solution, OperatorException> getSolutions() throws OperatorException {
		if (mSolutions == null) {
			if (!started) {
				// Refused until computeNext has run at least once.
				throw new OperatorException("Requesting solutions for re-use before they were materialised! Probably incorrect use of materialisation operators");
			}
			// The buffer is built once, and every later call returns a fresh iteration over it.
			mSolutions = mSolnListBuilder.build();
		}
        return mSolutions.iteration();
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		// Visitors skip this operator and go straight to its argument.
		getArg().accept(theVisitor);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		return materialiseSolution();
	}

	protected Solution materialiseSolution() throws OperatorException {
		started = true;
		if (getArg().hasNext()) {
			Solution aSoln = getArg().next();
			// A copy is buffered while the original goes downstream.
			mSolnListBuilder.add(aSoln.copy());
			return aSoln;
		}
		return endOfData();
	}

	@Override
	public String toString() {
		// hashCode tells apart instances that share this label.
		return "MaterialisationOp(" + hashCode() + ")";
	}
}

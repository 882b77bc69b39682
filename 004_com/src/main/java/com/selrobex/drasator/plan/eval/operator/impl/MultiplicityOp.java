/*
 * Expands each solution from the argument with multiplicity n into n consecutive results, each the
 * same Solution object with its multiplicity set to 1; solutions with multiplicity 1 pass through
 * unchanged. Pending repeats wait in mSameSolutions, which reset and skipTo discard.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.stream.Stream;

final class MultiplicityOp
	extends AbstractUnaryOperator {

	private SolutionIterator<?> mSameSolutions = SolutionIterator.empty();

	MultiplicityOp(ExecutionContext theIndex, Operator theArg) {
		super(theIndex, theArg, theArg.getSortType());
	}

	@Override
	protected Solution computeNext() {
		// A multiplicity of 0 expands to nothing, so the loop moves on to the next argument
		// solution and that solution is dropped.
		while (!mSameSolutions.hasNext()) {
			if (!mArg.hasNext()) {
				return endOfData();
			}

			Solution aNext = mArg.next();

			if (aNext.getMultiplicity() == 1L) {
				return aNext;
			}

			expand(aNext);
		}

		return mSameSolutions.next();
	}

	private void expand(Solution theSolution) {
		final long aMult = theSolution.getMultiplicity();
		// Mutates the incoming object: for a multiplicity of 3, the same instance is handed out
		// three times, each time reporting 1.
		theSolution.setMultiplicity(1L);

		mSameSolutions = SolutionIterator.of(Stream.<Solution>generate(() -> theSolution)
		                                           .limit(aMult));
	}

	@Override
	protected void performReset() throws OperatorException {
		mSameSolutions = SolutionIterator.empty();
		super.performReset();
	}

	@Override
	protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
		mSameSolutions = SolutionIterator.empty();

		Solution aNext = mArg.skipTo(theSolution);
		if (aNext == null) {
			return endOfData();
		}

		if (aNext.getMultiplicity() != 1) {
			expand(aNext);
			return computeNext();
		}
		else {
			return aNext;
		}
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		// Visitors are forwarded to the argument, so tree walkers never see this operator itself.
		mArg.accept(theVisitor);
	}
}

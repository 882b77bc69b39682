/*
 * Wraps a plan operator so that its next, skip and reset calls are timed and the solutions it
 * yields are counted in an OperatorProfilerData. The wrapper takes its argument's execution
 * context and sort type, reports the argument's bound variables, and hands visitors straight to
 * the argument, so visitor walks see the argument rather than the wrapper. Each of the three
 * overrides starts its timer, delegates to the argument, and stops the timer in a finally block,
 * so a call that throws still leaves its stopwatch stopped.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;

import java.util.Collections;
import java.util.Set;

class ProfiledOperator extends AbstractUnaryOperator implements BindsVariables {

	private final OperatorProfilerData mProfilerData;

	/**
	 * A wrapper built this way gets its own fresh profiling data; the two-argument constructor
	 * lets a caller pass one in instead.
	 */
	ProfiledOperator(Operator theArg) {
		this(theArg, new OperatorProfilerData());
	}

	ProfiledOperator(Operator theArg, OperatorProfilerData theProfilerData) {
		super(theArg.getExecutionContext(), theArg, theArg.getSortType());
		mProfilerData = theProfilerData;
	}

	@Override
	public Set<Integer> getBoundVars() {
		// Arguments that do not bind variables report an empty set.
		return mArg instanceof BindsVariables
			   ? ((BindsVariables) mArg).getBoundVars()
			   : Collections.emptySet();
	}

	OperatorProfilerData getProfilerData() {
		return mProfilerData;
	}

	@Override
	protected Solution computeNext() {
		mProfilerData.startNext();
		try {
			if (mArg.hasNext()) {
				mProfilerData.incResults();
				return mArg.next();
			} else {
				return endOfData();
			}
		} finally {
			mProfilerData.stopNext();
		}
	}

	@Override
	protected Solution computeSkipTo(Solution theSolution, Solution theBound) throws OperatorException {
		mProfilerData.startSkip();
		try {
			Solution result = mArg.skipTo(theSolution, theBound);
			mProfilerData.recordSkipTo(result);
			return result;
		} finally {
			mProfilerData.stopSkip();
		}
	}

	@Override
	protected void performReset() throws OperatorException {
		mProfilerData.startReset();
		try {
			mArg.reset();
		} finally {
			mProfilerData.stopReset();
		}
	}

	public UnaryOperator copyForArgument(Operator theArg) {
		return null;
	}

	/**
	 * Visitors are sent straight to the argument.
	 */
	@Override
	public void accept(OperatorVisitor theVisitor) {
		mArg.accept(theVisitor);
	}
}

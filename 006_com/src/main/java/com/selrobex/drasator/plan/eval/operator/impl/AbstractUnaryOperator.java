/*
 * Base for operators with one input operator, unsorted unless a sort type is given. close and
 * cancel first do their own work, then pass on to the argument.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;

public abstract class AbstractUnaryOperator extends AbstractOperator implements UnaryOperator {

	protected final Operator mArg;

	protected AbstractUnaryOperator(ExecutionContext theIndex, Operator theArg) {
		this(theIndex, theArg, SortType.UNSORTED);
	}

	protected AbstractUnaryOperator(ExecutionContext theIndex, Operator theArg, SortType theSortType) {
		super(theIndex, theSortType);
		mArg = theArg;
	}


	@Override
	public Operator getArg() {
		return mArg;
	}

	@Override
	public void close() throws OperatorException {
		super.close();

		// The argument may be null, so close and cancel check it before forwarding.
		if (mArg != null) {
			mArg.close();
		}
	}

	@Override
	public void cancel(String theCause) {
		super.cancel(theCause);
		if (mArg != null) {
			mArg.cancel(theCause);
		}
	}
}

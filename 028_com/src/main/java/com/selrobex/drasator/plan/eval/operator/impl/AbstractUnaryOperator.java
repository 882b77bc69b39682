/*
 * Base for operators that wrap a single child operator, passing close and reset down to it and
 * reporting the child's variables as their own; the sort type defaults to UNSORTED.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;

import java.util.Set;

/**
 * Abstract base class for unary operators.
 *
 *
 */
public abstract class AbstractUnaryOperator extends AbstractOperator implements UnaryOperator {

	/**
	 * The underlying operator
	 */
	protected final Operator mArg;

	protected AbstractUnaryOperator(ExecutionContext theIndex, Operator theArg) {
		this(theIndex, theArg, SortType.UNSORTED);
	}

	protected AbstractUnaryOperator(ExecutionContext theIndex, Operator theArg, SortType theSortType) {
		super(theIndex, theSortType);
		mArg = theArg;
	}

	public Operator getArg() {
		return mArg;
	}

	@Override
	public void close() throws OperatorException {
		// Closes this operator's own state first, then the child.
		super.close();
		if (mArg != null) {
			mArg.close();
		}
	}

	/**
	 * Resetting is left entirely to the child; with a null child there is nothing to reset.
	 */
	protected void performReset() throws OperatorException {
		if (mArg != null) {
			mArg.reset();
		}
	}

	@Override
	public Set<Integer> getVars() {
		return mArg.getVars();
	}
}

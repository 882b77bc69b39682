/*
 * Base for operators with two child operators: it holds a left and a right input and passes close,
 * cancel and reset on to both after handling its own part, while its variable set is the union of
 * the two children's variables.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.google.common.collect.Sets;

import java.util.Set;

abstract class AbstractBinaryOperator extends AbstractOperator implements BinaryOperator {

	protected final Operator mLeft;

	protected final Operator mRight;

	/**
	 * Builds an unsorted binary operator by passing SortType.UNSORTED to the full constructor.
	 */
	protected AbstractBinaryOperator(ExecutionContext theConnection, Operator theLeft, Operator theRight) {
		this(theConnection, theLeft, theRight, SortType.UNSORTED);
	}

	protected AbstractBinaryOperator(ExecutionContext theConnection, Operator theLeft, Operator theRight, SortType theSortType) {
		super(theConnection, theSortType);

		mLeft = theLeft;
		mRight = theRight;
	}

	@Override
	public void close() throws OperatorException {
		// The operator's own close runs first, then the left and right children in that order; a
		// child that is null is skipped, here as in cancel and reset.
		super.close();

		if (mLeft != null) {
			mLeft.close();
		}
		if (mRight != null) {
			mRight.close();
		}
	}

	@Override
	public final Operator getLeftArg() {
		return mLeft;
	}

	@Override
	public Operator getRightArg() {
		return mRight;
	}

	@Override
	public void cancel(final String theCause) {
		super.cancel(theCause);

		if (mLeft != null) {
			mLeft.cancel(theCause);
		}
		if (mRight != null) {
			mRight.cancel(theCause);
		}
	}

	/**
	 * Resets only the two children, left before right; subclasses that keep their own state must
	 * reset it themselves.
	 */
	protected void performReset() throws OperatorException {
		if (mLeft != null) {
			mLeft.reset();
		}

		if (mRight != null) {
			mRight.reset();
		}
	}

	@Override
	public Set<Integer> getVars() {
		// Guava's Sets.union returns an unmodifiable live view over both children's sets, not a
		// copy; unlike the other methods, this one has no null check, so both children must be
		// set.
		return Sets.union(mLeft.getVars(), mRight.getVars());
	}
}

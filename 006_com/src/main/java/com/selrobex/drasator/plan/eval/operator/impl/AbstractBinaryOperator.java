/*
 * Base for operators that have two input operators. It stores the left and right children,
 * defaulting the sort type to UNSORTED. It passes close and cancel down to both children after
 * first running the base-class handling for this node, and a null child is skipped in both paths.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;

/**
* <p>An abtract implementation of {@link BinaryOperator}</p>
*/
abstract class AbstractBinaryOperator extends AbstractOperator implements BinaryOperator {

	/**
	 * The left argument for this binary operator
	 */
	protected final Operator mLeft;

	/**
	 * The right argument for this binary operator
	 */
	protected final Operator mRight;

	/**
	 * Binary operators created without a sort type are treated as producing unsorted output.
	 */
	protected AbstractBinaryOperator(final ExecutionContext theConnection, final Operator theLeft, final Operator theRight) {
		this(theConnection, theLeft, theRight, SortType.UNSORTED);
	}

	protected AbstractBinaryOperator(final ExecutionContext theConnection, final Operator theLeft, final Operator theRight, final SortType theSortType) {
		super(theConnection, theSortType);
		mLeft = theLeft;
		mRight = theRight;
	}

	@Override
	public void close() throws OperatorException {
		// This node is closed before its children, left first and then right; a child that throws
		// stops the children after it from being closed.
		super.close();

		if (mLeft != null) {
			mLeft.close();
		}
		if (mRight != null) {
			mRight.close();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Operator getLeftArg() {
		return mLeft;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Operator getRightArg() {
		return mRight;
	}

	@Override
	public void cancel(String theCause) {
		// The flag is set on this node first, so its own checkCanceled fails even before the
		// children learn of the cancellation.
		super.cancel(theCause);
		if (mLeft != null) {
			mLeft.cancel(theCause);
		}
		if (mRight != null) {
			mRight.cancel(theCause);
		}
	}
}

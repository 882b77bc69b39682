package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueProviderException;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * <p>Base plan for joins</p>
 *
 */
abstract class JoinOp extends AbstractBinaryOperator implements JoinOperator {

	/**
	 * The lifecycle for join iterations
	 */
	protected enum JoinState {
		Init, Ready, Done
	}

	/** The current state of the join */
	protected JoinState mState;

	/** Whether or not the join is an "outer" join, optional semantics in SPARQL */
	protected final boolean mIsOuter;

	/** The join conditional */
	protected final ValueProvider mCondition;

	/** Reusable solution holding the result of a join */
	protected final Solution mSolution = mExecutionContext.newSolution();

	/**
	 * Construct a new {@link JoinOp} with the {@link ExecutionContext}
	 *
	 * @param theExecutionContext the index
	 * @param theLeft             the left argument
	 * @param theRight            the right argument
	 * @param theOuter            whether or not to use outer join semantics
	 * @param theCondition        the join condition
	 */
	protected JoinOp(final ExecutionContext theExecutionContext, final Operator theLeft, final Operator theRight, final boolean theOuter, final ValueProvider theCondition) {
		super(theExecutionContext, theLeft, theRight, theLeft == null ? SortType.UNSORTED : theLeft.getSortType());
		mIsOuter = theOuter;
		mCondition = theCondition;
		mState = JoinState.Init;
	}

	@Override
	public final ValueProvider getCondition() {
		return mCondition;
	}

	@Override
	public final boolean isOuter() {
		return mIsOuter;
	}

	protected final boolean canAdd(final Solution theSoln) {
		if (mCondition == null) {
			return true;
		}

		mCondition.setSolution(new ValueSolution(theSoln, mExecutionContext.getMappings()));
		try {
			return mCondition.isTrue();
		}
		catch (ValueProviderException e) {
			return false;
		}
	}
}

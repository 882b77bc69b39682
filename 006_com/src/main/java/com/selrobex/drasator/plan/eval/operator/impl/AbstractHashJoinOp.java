/*
 * Shared state for hash-based joins. It keeps the indexes of the variables the two sides have in
 * common, which are used as hash keys, and the factory that builds solution tables. The join
 * itself, the outer flag and the join condition are handled by JoinOp.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.ValueProvider;

/**
 * <p>Base class for hash-based joins</p>
 */
abstract class AbstractHashJoinOp extends JoinOp {

	/**
	 * Indexes of the variables common to both inputs, stored exactly as passed in the constructor.
	 */
	protected final int[] mHashIndexes;
	/**
	 * Lets subclasses choose how the solution tables used during the join are built.
	 */
	protected final SolutionTable.SolutionTableBuilderFactory mTableBuilderFactory;

	protected AbstractHashJoinOp(final ExecutionContext theContext, final Operator theLeft, final Operator theRight, final boolean theOuter, final ValueProvider theCondition,
	                             final int[] theCommonVars, final SolutionTable.SolutionTableBuilderFactory theBuilderFactory) {
		super(theContext, theLeft, theRight, theOuter, theCondition);
		mHashIndexes = theCommonVars;
		mTableBuilderFactory = theBuilderFactory;
	}
}

/*
 * Groups the solutions of its input without computing aggregates, leaving all grouping work to
 * AbstractGroupOp with resettable builders. Its two public constructors differ only in whether a
 * distinct-solutions filter factory is passed up. Copies keep the group variables and grouping
 * algorithm. Its rendered form is empty, so a plan dump shows only its name.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Set;

final class GroupifyOp extends AbstractGroupOp<SolutionSequence.ResettableBuilder> implements GroupByOperator {

	GroupifyOp(final ExecutionContext theContext,
	           final Operator theArg,
	           final DistinctSolutionsFilterFactory theFilterFactory) {
		super(theContext, theArg, theFilterFactory);
	}

	GroupifyOp(final ExecutionContext theContext,
	           final Operator theArg) {
		super(theContext, theArg);
	}

	/**
	 * Used by copyForArgument so that the copy reuses the existing group variables and grouping
	 * algorithm.
	 */
	private GroupifyOp(final ExecutionContext theContext,
	                   final Operator theArg,
	                   final Set<Integer> theGroupVars,
	                   final GroupifyAlgorithm<Operator> theGroupAlgo) {
		super(theContext, theArg, theGroupVars, theGroupAlgo);
	}
	

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		return new GroupifyOp(mExecutionContext, theArg, mGroupVarIndexes, mGroupify);
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Groupify";
	}

	@Override
	protected String render() {
		return "";
	}
}

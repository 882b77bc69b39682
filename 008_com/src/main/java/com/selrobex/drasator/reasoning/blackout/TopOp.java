/*
 * A reasoning subclass of AbstractTopOp that hands all of its state to the base class and adds
 * only argument copying and visitor dispatch. The package-level constructor is given the class and
 * property ids and the scoped dataset, while copyForArgument rebuilds from fields the base class
 * has already resolved.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractTopOp;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;

import java.util.function.LongPredicate;

class TopOp extends AbstractTopOp implements ReasoningOperator {

	protected TopOp(LongSet theClassesAndProperties, ExecutionContext theIndex, QueryTerm theObject, QueryTerm theContext,
	                ScopedDataset theContexts, Operator theArg) {
		// The class and property id set is passed last, which is the order the base constructor
		// expects.
		super(theIndex, theObject, theContext, theContexts, theArg, theClassesAndProperties);
	}

	/**
	 * Takes the already resolved graph ids and filter, so a copy does not recompute them from a
	 * dataset.
	 */
	private TopOp(ExecutionContext theExecCxt, Operator theArg, QueryTerm theVariable, QueryTerm theContextVar, long[] theContexts, LongPredicate theFilter) {
		super(theExecCxt, theArg, theVariable, theContextVar, theContexts, theFilter);
	}

	public AbstractUnaryOperator copyForArgument(Operator theArg) {
		// Reuses the same variable, graph variable, graph ids and filter around the new argument.
		return new TopOp(mExecutionContext, theArg, mVar, mContextVar, mContexts, mFilter);
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}

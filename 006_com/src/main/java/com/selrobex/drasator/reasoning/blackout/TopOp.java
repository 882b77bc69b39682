/*
 * Binds a reasoning form of the top operator to a set of class and property IDs, an object
 * variable, contexts and an argument operator, and dispatches visitors to itself; evaluation is
 * inherited from AbstractTopOp.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.drasator.index.Variable;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractTopOp;
import com.google.common.primitives.Longs;

import java.util.List;
import java.util.Set;

final class TopOp extends AbstractTopOp implements ReasoningOperator {

	protected TopOp(final Set<Long> theClassesAndProperties,
			final ExecutionContext theIndex, final Variable theObject,
			final List<Long> theContexts, final Operator theArg) {
		// The context ID list is unboxed into a long array, and null is passed for the parameter
		// after the object variable.
		super(theIndex, theObject, null, Longs.toArray(theContexts), theArg,
				theClassesAndProperties);
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

}

/*
 * Reasoning variant of the shared top operator: it hands its classes and properties, its object
 * variable and its filtered IDs to AbstractTopOp and adds only visitor dispatch.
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

/**
 * <p>A reasoning top operator over the given classes and properties.</p>
 *
 */
final class TopOp extends AbstractTopOp implements ReasoningOperator {	
	/**
	 * The list of filtered IDs is converted to a primitive long array, and null is passed as the
	 * third superclass argument.
	 */
	protected TopOp(Set<Long> theClassesAndProperties, ExecutionContext theConn, final Variable theObject, final List<Long> theFiltered, Operator theArg) {
		super(theConn, theObject, null, Longs.toArray(theFiltered), theArg, theClassesAndProperties);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(OperatorVisitor theVisitor) {
		// Dispatches to the visitor overload for this reasoning top operator.
		theVisitor.visit(this);
	}
}

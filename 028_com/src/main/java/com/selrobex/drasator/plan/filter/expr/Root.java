/*
 * Wraps the top expression of a tree as its single argument so visitors can recognise the root.
 * evaluate returns ValueOrError.Error on every call.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * <p>Marks the root of an expression tree.</p>
 *
 */
public final class Root extends AbstractExpression {
	public Root(Expression theArg) {
		super(theArg);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(final ValueSolution theSoln) {
		// The wrapped argument is not consulted; to get the tree's value, call evaluate on
		// getArg() instead.
		return ValueOrError.Error;
	}

	@Override
	public Root copy() {
		// Passes the current argument itself rather than a copy of it, so both roots share the
		// same subtree.
		return new Root(getArg());
	}

	@Override
	public Expression getArg() {
		return super.getArg();
	}
}

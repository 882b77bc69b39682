/*
 * Reports whether the single argument is a Resource and wraps the result as a boolean
 * ValueOrError. Construction, visitor dispatch and copying follow the same pattern as the other
 * one-argument term tests.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

/**
 * A function which returns a boolean whether the argument is a bnode or uri node or not.
 */
public final class IsResource extends AbstractFunction implements RDFTermFunction {
	public IsResource() {
		super(1, "IsResource");
	}
	public IsResource(final Expression theArg) {
		this();

		setArgs(Lists.newArrayList(theArg));
	}
	private IsResource(IsResource theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		Value aValue = theValues[0];

		// Null gives false, and a literal or statement value gives false unless it also implements
		// Resource.
		return ValueOrError.Boolean.of(aValue != null && aValue instanceof Resource);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public IsResource copy() {
		return new IsResource(this);
	}
}

/*
 * Tests whether the single evaluated argument of an isLiteral call is a Literal and wraps the
 * answer as a boolean ValueOrError. The constructor that takes an Expression builds a ready call
 * around one argument, and copy() goes through the private copy constructor.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * A function which returns a boolean whether the argument is a {@link Literal literal} or not.
 */
public final class IsLiteral extends AbstractFunction implements RDFTermFunction {

	/**
	 * Guice can use this no-argument constructor for the singleton binding in RDFTermFunctions.
	 */
	public IsLiteral() {
		super(1, "isLiteral");
	}
	
	public IsLiteral(final Expression theArg) {
		this();
		
		setArgs(Lists.newArrayList(theArg));
	}
	private IsLiteral(IsLiteral theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		com.drasator.stark.Value aValue = (Value) theValues[0];

		// A null argument yields false, never an error.
		return ValueOrError.Boolean.of(aValue != null && aValue instanceof Literal);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public IsLiteral copy() {
		return new IsLiteral(this);
	}
}

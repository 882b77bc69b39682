/*
 * Checks whether the single argument is a Statement and returns a boolean ValueOrError. A filter
 * can use it to test a value before calling Predicate or Object, which return Error when
 * assertStatement rejects their argument.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

/**
 * A function which returns <code>true</code> if the argument is a statement, <code>false</code> otherwise.
 */
public final class IsStatement extends AbstractFunction implements RDFTermFunction {

	public IsStatement() {
		// Passes one argument and two tag names; unlike isLiteral, there is no short plain name.
		super(1, "tag:drasator:api:functions:IsStatement", "tag:drasator:api:IsStatement");
	}
	
	public IsStatement(final Expression theArg) {
		this();
		
		setArgs(Lists.newArrayList(theArg));
	}
	private IsStatement(IsStatement theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		
		Value aValue = theValues[0];
		// Null gives false instead of an error.
		return ValueOrError.Boolean.of(aValue != null && aValue instanceof Statement);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public IsStatement copy() {
		return new IsStatement(this);
	}
}

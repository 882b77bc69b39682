/*
 * Generates a fresh random UUID string literal on every evaluation. It takes no arguments, so
 * there is no constructor that accepts an Expression.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.UUID;

/**
 * A function which returns a literal that is comprised of a generated UUID.
 */
public final class STRUUID extends AbstractFunction implements RDFTermFunction {

	public STRUUID() {
		super(0, "STRUUID");
	}

	private STRUUID(STRUUID theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		// theValues is not read. UUID.randomUUID gives a version 4 UUID whose toString is 36
		// characters long, so two calls almost never match.
		return ValueOrError.General.of(Values.literal(UUID.randomUUID().toString()));
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public STRUUID copy() {
		return new STRUUID(this);
	}
}

/*
 * Returns the subject of a statement value unchanged. It takes one argument and is registered
 * under two tag names, and any value that fails assertStatement yields Error.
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
 * Get the subject of a statement
 */
public final class Subject extends AbstractFunction implements RDFTermFunction {

	public Subject() {
		super(1, "tag:drasator:api:functions:subject", "tag:drasator:api:subject");
	}

	public Subject(final Expression theArg) {
		this();
		this.setArgs(Lists.newArrayList(theArg));
	}

	private Subject(final Subject theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// IRIs, literals and other non-statement values are rejected here, before the cast below.
		if (!assertStatement(theArgs[0])) {
			return ValueOrError.Error;
		}
		final Statement statement = (Statement) theArgs[0];
		// The subject is returned as the statement holds it; it is not looked up or converted.
		return ValueOrError.General.of(statement.subject());
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Subject copy() {
		return new Subject(this);
	}
}

/*
 * Returns the predicate of a Statement argument as a general ValueOrError, and Error for any
 * argument that assertStatement rejects. It mirrors Object and differs only in the accessor it
 * calls.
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
 * A function which returns the predicate component of a statement.
 */
public final class Predicate extends AbstractFunction implements RDFTermFunction {

	public Predicate() {
		super(1, "tag:drasator:api:functions:predicate", "tag:drasator:api:predicate");
	}

	public Predicate(final Expression theArg) {
		this();

		setArgs(Lists.newArrayList(theArg));
	}

	private Predicate(Predicate theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		if (!assertStatement(theValues[0])) {
			return ValueOrError.Error;
		}

		// The value is passed on as it is: whatever Statement.predicate returns becomes the
		// result, with no conversion to a literal.
		return ValueOrError.General.of(((Statement) theValues[0]).predicate());
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Predicate copy() {
		return new Predicate(this);
	}
}

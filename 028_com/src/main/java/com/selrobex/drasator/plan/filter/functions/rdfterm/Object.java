/*
 * Extracts the object component of a Statement argument and returns it unchanged as a general
 * ValueOrError; Predicate does the same for the predicate.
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
 * A function which returns the object component of a statement.
 */
public final class Object extends AbstractFunction implements RDFTermFunction {

	public Object() {
		// Takes one argument and two tag names, matching the naming used by IsStatement and
		// Predicate.
		super(1, "tag:drasator:api:functions:object", "tag:drasator:api:object");
	}

	public Object(final Expression theArg) {
		this();

		setArgs(Lists.newArrayList(theArg));
	}

	private Object(Object theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		// This guard must come before the cast below; otherwise an argument that isn't a Statement
		// would throw ClassCastException instead of yielding Error.
		if (!assertStatement(theValues[0])) {
			return ValueOrError.Error;
		}

		return ValueOrError.General.of(((Statement) theValues[0]).object());
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Object copy() {
		return new Object(this);
	}
}

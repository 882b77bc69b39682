/*
 * Returns true exactly when the single argument is an IRI, and false for blank nodes, literals and
 * null.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

/**
 * Expression used to determine if a value is an IRI.
 */
public final class IsIRI extends AbstractFunction implements RDFTermFunction {
	public IsIRI() {
		// Arity one, registered under both names.
		super(1, "isIRI", "IsURI");
	}

	public IsIRI(Expression theArg) {
		this();
		setArgs(Lists.newArrayList(theArg));
	}

	private IsIRI(IsIRI theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		Value aValue = theArgs[0];

		// A null argument yields false rather than an error.
		return ValueOrError.Boolean.of(aValue != null && aValue instanceof IRI);
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(IsIRI.this);
	}

	@Override
	public IsIRI copy() {
		return new IsIRI(IsIRI.this);
	}
}

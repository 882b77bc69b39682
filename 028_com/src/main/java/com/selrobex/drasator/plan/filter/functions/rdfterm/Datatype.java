/*
 * Returns the datatype IRI of a literal argument.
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
 * An expression that returns the datatype of a literal.
 */
public final class Datatype extends AbstractFunction implements RDFTermFunction {
	public Datatype(){
		// Declares an arity of one, and internalEvaluate reads only the first argument.
		super(1, "Datatype");
	}

	public Datatype(Expression theArg) {
		this();
		setArgs(Lists.newArrayList(theArg));
	}

	private Datatype(Datatype theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		Value aValue = theArgs[0];
		// Only literals have a datatype. IRIs, blank nodes and null all give an error rather than
		// a value.
		if (aValue instanceof Literal) {
			return ValueOrError.General.of(((Literal) aValue).datatypeIRI());
		}

		return ValueOrError.Error;
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(Datatype.this);
	}

	@Override
	public Datatype copy() {
		return new Datatype(Datatype.this);
	}
}

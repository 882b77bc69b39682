/*
 * STRDT: builds a typed literal from a simple-literal lexical form and an IRI datatype.
 * internalEvaluate reads only theArgs[0] and theArgs[1] and returns Error unless the first is a
 * simple literal and the second an IRI.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

public final class StrDt extends AbstractFunction implements RDFTermFunction {

	public StrDt() {
		super(2, "STRDT");
	}

	public StrDt(final List<Expression> theArgs) {
		this();
		this.setArgs(theArgs);
	}

	private StrDt(final StrDt theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Both checks must pass; a language-tagged first argument or a literal in place of the
		// datatype gives Error.
		if (assertSimpleLiteral(theArgs[0]) && assertIRI(theArgs[1])) {
			final Literal aBase = (Literal) theArgs[0];
			final IRI aType = (IRI) theArgs[1];

			// Only the label of the base is kept, and the IRI becomes the datatype of the new
			// literal.
			return ValueOrError.General.of(Values.literal(aBase.label(), aType));
		}
		else {
			return ValueOrError.Error;
		}
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public StrDt copy() {
		return new StrDt(this);
	}
}

/*
 * STRLANG: builds a literal from the label of a simple literal and the label of a second literal.
 * internalEvaluate reads only theArgs[0] and theArgs[1] and returns Error unless the first is a
 * simple literal and the second is any literal.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

public final class StrLang extends AbstractFunction implements RDFTermFunction {

	public StrLang() {
		super(2, "STRLANG");
	}

	private StrLang(final StrLang theExpr) {
		super(theExpr);
	}

	public StrLang(final List<Expression> theArgs) {
		this();
		this.setArgs(theArgs);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// The second value only has to pass assertLiteral, so it need not be simple; only its
		// label is used.
		if (assertSimpleLiteral(theArgs[0]) && assertLiteral(theArgs[1])) {
			final Literal aBase = (Literal) theArgs[0];
			final Literal aLang = (Literal) theArgs[1];

			// Both labels are passed to Values.literal, the second label as its second argument,
			// so any datatype or tag the second literal has is dropped.
			return ValueOrError.General.of(Values.literal(aBase.label(), aLang.label()));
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
	public StrLang copy() {
		return new StrLang(this);
	}
}

/*
 * Implements STRLEN under its SPARQL, XPath and SWRL names. It returns an integer count of the
 * characters in a string literal's label. Non-string arguments yield Error.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * Function to get the length of the argument string
 */
public final class StrLen extends AbstractFunction implements StringFunction {

	/**
	 * Package-private, so callers elsewhere construct it through the one-argument constructor.
	 */
	StrLen() {
		super(1,
		      "STRLEN",
		      XPathFunctions.string_length.toString(),
		      "http://www.w3.org/2003/11/swrlb#stringLength");
	}

	public StrLen(final Expression theArg) {
		this();

		setArgs(Lists.<Expression>newArrayList(theArg));
	}
	
	private StrLen(final StrLen theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final ValueOrError aResult;
		
		// Any non-string value, for example a number or an IRI, gives Error rather than a length.
		if (!assertStringLiteral(theArgs[0])) {
			aResult = ValueOrError.Error;
		}
		else {
			final Literal aLiteral = ((Literal) theArgs[0]);
			// For example, a label made of one letter followed by one emoji has length() 3 but
			// yields 2.
			String aLabel = aLiteral.label();

			// Characters are counted, not UTF-16 code units: one outside the Basic Multilingual Plane adds 1.
			aResult = ValueOrError.Int.of(aLabel.codePointCount(0, aLabel.length()));
		}
		
		return aResult;
	}
	
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public StrLen copy() {
		return new StrLen(this);
	}
}

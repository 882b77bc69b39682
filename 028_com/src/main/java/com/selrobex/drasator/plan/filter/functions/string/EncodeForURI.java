/*
 * ENCODE_FOR_URI: percent-encodes the label of one string literal and returns the encoded text as
 * a new literal. A value that fails assertStringLiteral, and any exception thrown while encoding,
 * both give Error.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.PercentEncoding;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * http://www.w3.org/TR/2005/WD-xquery-operators-20050915/#func-encode-for-uri
 * <p/>
 * Percent encodes the literal
 */
public final class EncodeForURI extends AbstractFunction implements StringFunction {

	public EncodeForURI() {
		// The constructor passes 1 and two names, the short keyword and the XPath encode-for-uri
		// name.
		super(1, "ENCODE_FOR_URI", XPathFunctions.encode_for_uri.toString());
	}

	public EncodeForURI(final Expression theExpr) {
		this();
		// The single expression is wrapped in a new mutable list.
		this.setArgs(Lists.newArrayList(theExpr));
	}

	private EncodeForURI(final EncodeForURI theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// IRIs and other non-string values are not encoded; they give Error here.
		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		Literal aLiteral = (Literal) theArgs[0];

		try {
			// Only the label is encoded, and the result is built with the one-argument
			// Values.literal, so no language tag is set on it.
			return ValueOrError.General.of(Values.literal(PercentEncoding.encodeUri(aLiteral.label())));
		}
		catch (Exception e) {
			// Every exception is caught, so an encoding failure reaches the caller as Error rather
			// than as a thrown exception.
			return ValueOrError.Error;
		}
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public EncodeForURI copy() {
		return new EncodeForURI(this);
	}
}

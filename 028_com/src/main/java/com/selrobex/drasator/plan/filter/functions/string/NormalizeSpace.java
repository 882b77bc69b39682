/*
 * Implements XPath normalize-space on a single string literal. Any non-string argument yields
 * Error. Otherwise each run of whitespace in the label collapses to one space and the ends are
 * trimmed. The result keeps the input's language tag, or else its datatype.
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
import com.drasator.stark.Values;

/**
 * Function to normalize whitespace in the semantics of XPath normalize-space.
 */
public final class NormalizeSpace extends AbstractFunction implements StringFunction {

	/**
	 * Handle setting the number of args accepted and the XPath URL
	 */
	public NormalizeSpace() {
		// Registered under the XPath name and a SWRL built-in URI only; there is no separate
		// SPARQL keyword among its names.
		super(1,
		      XPathFunctions.normalize_space.toString(),
		      "http://www.w3.org/2003/11/swrlb#normalizeSpace");
	}

	public NormalizeSpace(final Expression theArg) {
		this();

		setArgs(Lists.<Expression>newArrayList(theArg));
	}
	
	private NormalizeSpace(final NormalizeSpace theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final ValueOrError aResult;
		
		// Only string literals are accepted; any other value type short-circuits to Error.
		if (!assertStringLiteral(theArgs[0])) {
			aResult = ValueOrError.Error;
		}
		else {
			final Literal aLiteral = (Literal) theArgs[0];
			String aString = aLiteral.label();

			// Collapsing runs before trimming means "  a \t\n b  " becomes " a b " and then "a b".
			// A label made only of whitespace ends up as the empty string.
			String aResultStr = aString.replaceAll("\\s+", " ").trim();
			if (Literal.isLanguageLiteral(aLiteral)) {
				aResult = ValueOrError.General.of(Values.literal(aResultStr, (String) aLiteral.lang().get()));
			}
			else {
				// A plain or typed string keeps its datatype, so only the text changes.
				aResult = ValueOrError.General.of(Values.literal(aResultStr, aLiteral.datatype()));
			}
		}
		
		return aResult;
	}
	
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public NormalizeSpace copy() {
		return new NormalizeSpace(this);
	}
}

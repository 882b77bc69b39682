/*
 * STRENDS: tests whether the label of the first string literal ends with the label of the second,
 * and returns a boolean. Both values must pass assertStringLiteral and EvalUtil.isCompatible;
 * otherwise the result is Error. The function also answers to the XPath ends-with name and the
 * swrlb endsWith IRI.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * http://www.w3.org/TR/2010/REC-xpath-functions-20101214/#func-ends-with
 * http://www.w3.org/TR/swrl/#swrlb-endsWith
 * <p/>
 * Whether the first argument ends with the second.
 */
public final class EndsWith extends AbstractFunction implements StringFunction {

	public EndsWith() {
		// The first constructor argument is 2, followed by the three names under which the
		// function can be found.
		super(2, "STRENDS",
		      XPathFunctions.ends_with.toString(),
		      "http://www.w3.org/2003/11/swrlb#endsWith");
	}

	public EndsWith(final Expression theLeft, final Expression theRight) {
		this();
		// Sets the argument list directly; index 0 is the input and index 1 the suffix.
		mArgs = Lists.newArrayList(theLeft, theRight);
	}

	private EndsWith(final EndsWith theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// If either value is not a string literal, the else branch returns Error.
		if (assertStringLiteral(theArgs[0])
			&& assertStringLiteral(theArgs[1])) {

			Literal aInput = (Literal) theArgs[0];
			Literal aCheck = (Literal) theArgs[1];

			// A pair rejected by EvalUtil.isCompatible returns Error right away, before any suffix
			// test.
			if (!EvalUtil.isCompatible(aInput, aCheck)) {
				return ValueOrError.Error;
			}

			// The test is case-sensitive, and an empty suffix is always true. Example:
			// "report.pdf" with ".pdf" gives true, and with ".PDF" gives false.
			return ValueOrError.Boolean.of(aInput.label().endsWith(aCheck.label()));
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
	public EndsWith copy() {
		return new EndsWith(this);
	}
}

/*
 * Tests whether the label of the first string literal contains the label of the second, and
 * returns a boolean. The two values must both pass assertStringLiteral and must be accepted by
 * EvalUtil.isCompatible; otherwise the result is Error. The function is registered under three
 * names, among them CONTAINS and the swrlb contains IRI.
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
 * http://www.w3.org/TR/swrl/#swrlb-contains
 * http://www.w3.org/TR/2010/REC-xpath-functions-20101214/#func-contains
 * <p/>
 * Whether the first operand contains the second operand
 */
public final class Contains extends AbstractFunction implements StringFunction {

	public Contains() {
		// The first constructor argument is 2, followed by the three names the function answers
		// to.
		super(2, "CONTAINS",
		      XPathFunctions.contains.toString(),
		      "http://www.w3.org/2003/11/swrlb#contains");
	}

	public Contains(final Expression theLeft, final Expression theRight) {
		this();

		// Sets the argument list directly in left, right order; internalEvaluate reads index 0 as
		// the text and index 1 as the part to find.
		mArgs = Lists.newArrayList(theLeft, theRight);
	}

	private Contains(final Contains theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// The values are checked in order; a first value that fails means the second is not
		// checked.
		if (assertStringLiteral(theArgs[0])
			&& assertStringLiteral(theArgs[1])) {

			Literal aLiteral = (Literal) theArgs[0];
			Literal aOtherLiteral = (Literal) theArgs[1];

			// A string-literal pair that EvalUtil.isCompatible rejects still gives Error, not
			// false.
			if (!EvalUtil.isCompatible(aLiteral, aOtherLiteral)) {
				return ValueOrError.Error;
			}
			else {
				// The match is case-sensitive, and an empty second label always matches. Example:
				// "foobar" with "oba" gives true, and "foobar" with "OBA" gives false.
				return ValueOrError.Boolean.of(aLiteral.label().contains(aOtherLiteral.label()));
			}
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
	public Contains copy() {
		return new Contains(this);
	}
}

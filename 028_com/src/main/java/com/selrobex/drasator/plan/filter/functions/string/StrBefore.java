/*
 * Implements STRBEFORE, returning the part of the first string literal before the first occurrence
 * of the second. Both must be string literals that EvalUtil.isCompatible accepts as a pair,
 * otherwise the result is Error. When there is no occurrence, a shared untagged empty literal is
 * returned. A real match yields a substring that keeps the first argument's language tag or
 * datatype.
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
import com.drasator.stark.Values;

/**
 * Returns the substring before the matched substring
 *
 */
public final class StrBefore extends AbstractFunction implements StringFunction {

	/**
	 * The same instance is returned for every miss; unlike a real match, it does not inherit a tag
	 * or datatype from the input.
	 */
	private static final ValueOrError NO_MATCH = ValueOrError.General.of(Values.literal(""));

	/**
	 * Handle setting the number of args accepted and the XPath URL
	 */
	public StrBefore() {
		super(2,
		      "STRBEFORE",
		      XPathFunctions.substring_before.toString(),
		      "http://www.w3.org/2003/11/swrlb#substringBefore");
	}

	public StrBefore(final Expression theLeft, final Expression theRight) {
		this();

		setArgs(Lists.<Expression>newArrayList(theLeft, theRight));
	}

	private StrBefore(final StrBefore theExpr) {
		super(theExpr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final Literal aLiteral, aOtherLiteral;
		final ValueOrError aResult;

		if (!assertStringLiteral(theArgs[0]) || !assertStringLiteral(theArgs[1])) {
			aResult = ValueOrError.Error;
		}
		else if (!EvalUtil.isCompatible((aLiteral = (Literal) theArgs[0]), (aOtherLiteral = (Literal) theArgs[1]))) {
			aResult = ValueOrError.Error;
		}
		else {
			// indexOf gives the first occurrence, or -1 when the search string is absent.
			final int aIndex = aLiteral.label().indexOf(aOtherLiteral.label());
			String aString;
			if (aIndex == -1) {
				aResult = NO_MATCH;
			}
			else {
				// With "abcbd" and "b", the index is 1, giving "a". An empty search string gives
				// index 0, which yields an empty string that still carries the input's tag or
				// datatype.
				aString = aLiteral.label().substring(0, aIndex);

				if (Literal.isLanguageLiteral(aLiteral)) {
					aResult = ValueOrError.General.of(Values.literal(aString, aLiteral.lang().get()));
				}
				else {
					aResult = ValueOrError.General.of(Values.literal(aString, aLiteral.datatype()));
				}
			}
		}

		return aResult;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public StrBefore copy() {
		return new StrBefore(this);
	}
}

/*
 * Implements STRAFTER, returning the part of the first string literal after the first occurrence
 * of the second. Both arguments must be string literals accepted together by
 * EvalUtil.isCompatible, otherwise the result is Error. When there is no occurrence, a shared
 * plain empty literal is returned. When a match is found, the result keeps the first argument's
 * language tag or datatype.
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
 * Returns the part of the string after the matching substring
 */
public final class StrAfter extends AbstractFunction implements StringFunction {
	/**
	 * One constant is shared by all instances; it carries no language tag or datatype from the
	 * input.
	 */
	private static final ValueOrError NO_MATCH = ValueOrError.General.of(Values.literal(""));
	
	public StrAfter() {
		super(2,
		      "STRAFTER",
	          XPathFunctions.substring_after.toString(),
	          "http://www.w3.org/2003/11/swrlb#substringAfter");
	}

	public StrAfter(final Expression theLeft, final Expression theRight) {
		this();
		
		mArgs = Lists.newArrayList(theLeft, theRight);
	}
	
	private StrAfter(final StrAfter theExpr) {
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
			// indexOf finds the first occurrence, so later occurrences of the search string are
			// ignored.
			final int aIndex = aLiteral.label().indexOf(aOtherLiteral.label());
			String aString;
			if (aIndex == -1) {
				aResult = NO_MATCH;
			}
			else {
				// With "abcbd" and "b", the index is 1 and substring(2) gives "cbd". An empty
				// search string gives index 0, so the whole input is returned along with its tag
				// or datatype, not NO_MATCH.
				aString = aLiteral.label().substring(aIndex + aOtherLiteral.label().length());
				
				// A tagged input keeps its tag; otherwise the input's datatype is reused.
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
	public StrAfter copy() {
		return new StrAfter(this);
	}
}

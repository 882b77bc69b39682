/*
 * Case-insensitive containment test on two string literals, answering only to the swrlb
 * containsIgnoreCase IRI. It checks the values the same way as the case-sensitive version: both
 * must pass assertStringLiteral and EvalUtil.isCompatible, or the result is Error. Only the final
 * comparison differs.
 */
package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Locale;

/**
 * http://www.w3.org/TR/swrl/#swrlb-contains
 * <p/>
 * Whether the first operand contains the second operand, ignoring case
 */
public final class ContainsIgnoreCase extends AbstractFunction implements StringFunction {

	public ContainsIgnoreCase() {
		// The only name this function answers to is the swrlb IRI; unlike Contains, it has no
		// short keyword.
		super(2, "http://www.w3.org/2003/11/swrlb#containsIgnoreCase");
	}

	public ContainsIgnoreCase(final Expression theLeft, final Expression theRight) {
		this();

		// Sets the argument list directly; index 0 is the text searched and index 1 the text
		// looked for.
		mArgs = Lists.newArrayList(theLeft, theRight);
	}

	private ContainsIgnoreCase(final ContainsIgnoreCase theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Both values must be string literals; if either is not, the else branch returns Error.
		if (assertStringLiteral(theArgs[0])
			&& assertStringLiteral(theArgs[1])) {

			Literal aLiteral = (Literal) theArgs[0];
			Literal aOtherLiteral = (Literal) theArgs[1];

			// An incompatible pair is an error rather than false, so callers can tell the two
			// outcomes apart.
			if (!EvalUtil.isCompatible(aLiteral, aOtherLiteral)) {
				return ValueOrError.Error;
			}
			else {
				// Both labels are lowered with the root locale before the substring test. An empty
				// second label always matches.
				return ValueOrError.Boolean.of(aLiteral.label().toLowerCase(Locale.ROOT).contains(aOtherLiteral.label().toLowerCase(Locale.ROOT)));
			}
		}
		else {
			// This is the path for a value that is not a string literal, such as an IRI or a
			// number.
			return ValueOrError.Error;
		}
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ContainsIgnoreCase copy() {
		return new ContainsIgnoreCase(this);
	}
}

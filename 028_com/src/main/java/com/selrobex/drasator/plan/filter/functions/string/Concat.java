package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Range;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Optional;

/**
 * http://www.w3.org/TR/2010/REC-xpath-functions-20101214/#func-concat
 * <p/>
 * Returns the concatanation of all arguments (0 to many)
 */
public final class Concat extends AbstractFunction implements StringFunction {

	/**
	 * The shared result for zero arguments: an empty plain literal.
	 */
	private static final ValueOrError EMPTY_STRING = ValueOrError.General.of(Values.literal(""));

	public Concat() {
		super(Range.all(), "CONCAT",
		      XPathFunctions.concat.toString(),
		      "http://www.w3.org/2003/11/swrlb#stringConcat");
	}

	public Concat(final List<Expression> theArgs) {
		this();

		this.setArgs(theArgs);
	}

	private Concat(final Concat theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Range.all() allows zero arguments, so an empty or null array is valid and gives the
		// empty string.
		if (theArgs == null || theArgs.length == 0) {
			return EMPTY_STRING;
		}

		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		Literal aFirstLiteral = (Literal) theArgs[0];
		// if the first arg has a lang and we only see langs with the same or no lang, set the lang on the output
		Optional<String> aLang = aFirstLiteral.lang();

		boolean aNeedsLang = aLang.isPresent();

		StringBuilder aResult = new StringBuilder(aFirstLiteral.label());
		for (int i = 1; i < theArgs.length; i++) {
			// Any argument that is not a string literal turns the whole result into an error, even
			// after earlier labels were appended.
			if (!assertStringLiteral(theArgs[i])) {
				return ValueOrError.Error;
			}
			else {
				Literal aValue = (Literal) theArgs[i];
				// still possible that all literals are valid inputs but not all have the same or no lang
				// then we don't use a lang
				aNeedsLang = aNeedsLang && aLang.equals(aValue.lang());

				aResult.append(aValue.label());
			}
		}
		if (aNeedsLang) {
			return ValueOrError.General.of(Values.literal(aResult.toString(), aLang.get()));
		}
		else {
			return ValueOrError.General.of(Values.literal(aResult.toString()));
		}
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Concat copy() {
		return new Concat(this);
	}
}

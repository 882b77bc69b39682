/*
 * Casts one argument to an xsd:decimal literal. Strings go through EvalUtil.toDecimal, decimals
 * pass through unchanged, and booleans map to 1.0 or 0.0. Other numeric literals are converted by
 * the private toDecimal helper and written in plain notation with at least one fractional digit.
 * Null, non-literal or other datatypes give ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.XSD;

import java.math.BigDecimal;

public final class DecimalCast extends AbstractFunction implements CastFunction {

	public DecimalCast() {
		super(1, "xsd:decimal", XSD.DECIMAL.toString());
	}

	private DecimalCast(final DecimalCast theCast) {
		super(theCast);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final Value aValue = theArgs[0];

		if (aValue == null) {
			return ValueOrError.Error;
		}
		ValueOrError aResultValue = ValueOrError.Error;
		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;

			final Datatype aDatatype = aLiteral.datatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				aResultValue = EvalUtil.toDecimal(aLiteral.label());
			}
			else if (aDatatype == Datatype.DECIMAL) {
				aResultValue = ValueOrError.General.of(aLiteral);
			}
			else if (aDatatype == Datatype.BOOLEAN) {
				aResultValue = ValueOrError.General.of(Literal.booleanValue(aLiteral)
					                                           ? Values.literal("1.0", Datatype.DECIMAL)
					                                           : Values.literal("0.0", Datatype.DECIMAL));
			}
			else if (EvalUtil.isNumericDatatype(aDatatype)) {
				BigDecimal aDecimal = toDecimal(aLiteral);
				if (aDecimal != null) {
					// Raising the scale never needs rounding, so setScale(1) cannot throw here; an
					// integer label "42" has scale 0 and becomes "42.0", and "1E+3" has scale -3
					// and becomes "1000.0".
					if (aDecimal.scale() < 1) {
						aDecimal = aDecimal.setScale(1);
					}
					aResultValue = ValueOrError.General.of(Values.literal(aDecimal.toPlainString(), Datatype.DECIMAL));
				}
			}
		}
		return aResultValue;
	}

	/**
	 * Parses the trimmed label exactly first; a label BigDecimal rejects, such as the double form
	 * "INF", falls back to the double value, and NaN or infinity return null so that the caller
	 * keeps the error result.
	 */
	private static BigDecimal toDecimal(final Literal theLiteral) {
		try {
			return new BigDecimal(theLiteral.label().trim());
		}
		catch (NumberFormatException e) {
			final double aDouble = Literal.doubleValue(theLiteral);
			return Double.isNaN(aDouble) || Double.isInfinite(aDouble) ? null : BigDecimal.valueOf(aDouble);
		}
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DecimalCast copy() {
		return new DecimalCast(this);
	}
}

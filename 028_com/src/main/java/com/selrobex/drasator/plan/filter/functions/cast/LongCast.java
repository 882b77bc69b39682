/*
 * Casts one argument to an xsd:long literal. A string label is handed to Long.valueOf, an xsd:long
 * literal passes through, booleans map to 1 or 0, and other numeric literals are read through
 * their long value. A null argument, a value that fails assertLiteral or a non-numeric datatype
 * yields ValueOrError.Error.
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

public final class LongCast extends AbstractFunction implements CastFunction {

	public LongCast() {
		super(1, "xsd:long", XSD.LONG.toString());
	}

	private LongCast(final LongCast theCast) {
		super(theCast);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final Value aValue = theArgs[0];

		if (aValue == null) {
			return ValueOrError.Error;
		}
		ValueOrError aResultValue = ValueOrError.Error;
		if (assertLiteral(aValue)) {
			final Literal aLiteral = (Literal) aValue;

			final Datatype aDatatype = aLiteral.datatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				// Long.valueOf accepts only an optional sign and decimal digits within the long
				// range, so "42" parses while "4.2", " 42" or "9223372036854775808" throw
				// NumberFormatException.
				aResultValue = ValueOrError.General.of(Values.literal(Long.valueOf(aLiteral.label())));
			}
			else if (aDatatype == Datatype.LONG) {
				aResultValue = ValueOrError.General.of(aLiteral);
			}
			else if (aDatatype == Datatype.BOOLEAN) {
				aResultValue = ValueOrError.General.of(Literal.booleanValue(aLiteral)
					                                           ? Values.literal(1l)
					                                           : Values.literal(0l));
			}
			else if (EvalUtil.isNumericDatatype(aDatatype)) {
				// How fractional or out-of-range values become a long is left to
				// Literal.longValue.
				aResultValue = ValueOrError.General.of(Values.literal(Literal.longValue(aLiteral)));
			}
		}
		return aResultValue;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public LongCast copy() {
		return new LongCast(this);
	}
}

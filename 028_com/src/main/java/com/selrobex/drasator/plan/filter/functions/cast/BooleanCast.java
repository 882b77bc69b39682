/*
 * Evaluates a one-argument boolean cast over a literal and returns a boolean result or
 * ValueOrError.Boolean.Error. A string label is parsed by EvalUtil.booleanValue, a boolean literal
 * is read directly, and a numeric literal becomes true when it is non-zero. A non-literal, any
 * other datatype, an unrecognised string or an unparsable number all end as the error value.
 */
package com.selrobex.drasator.plan.filter.functions.cast;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.vocabs.XSD;

import java.util.Optional;

/**
 * cast to Boolean
 *
 */
public final class BooleanCast extends AbstractFunction implements CastFunction {

	BooleanCast() {
		super(1, "xsd:boolean", XSD.BOOLEAN.toString());
	}

	private BooleanCast(final BooleanCast theBooleanCast) {
		super(theBooleanCast);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		final Value aValue = theArgs[0];

		if (aValue == null) {
			return ValueOrError.Boolean.Error;
		}
		// Starts as the error value so that every branch that cannot decide falls through to an
		// error.
		ValueOrError.Boolean aResultValue = ValueOrError.Boolean.Error;
		if (aValue instanceof Literal) {
			final Literal aLiteral = (Literal) aValue;

			final Datatype aDatatype = aLiteral.datatype();
			if (EvalUtil.isStringLiteral(aLiteral)) {
				final Optional<Boolean> aResult = EvalUtil.booleanValue(aLiteral.label());
				if (aResult.isPresent()) {
					aResultValue = ValueOrError.Boolean.of(aResult.get());
				}
			}
			else if (aDatatype == Datatype.BOOLEAN) {
				aResultValue = ValueOrError.Boolean.of(Literal.booleanValue(aLiteral));
			}
			else if (EvalUtil.isNumericDatatype(aDatatype)) {
				// Stays null when the numeric datatype is none of integer, floating point or
				// decimal, which leaves the error result; for example a double 0.0 gives
				// Math.abs(0.0) > 0, so false, while the integer 5 gives true.
				Boolean aBool = null;
				try {
					if (XMLDatatypes.isIntegerDatatype(aDatatype)) {
						aBool = Literal.longValue(aLiteral) != 0l;
					}
					if (XMLDatatypes.isFloatingPointDatatype(aDatatype)) {
						aBool = Math.abs(Literal.doubleValue(aLiteral)) > 0;
					}
					else if (aDatatype == Datatype.DECIMAL) {
						aBool = Literal.decimalValue(aLiteral).signum() != 0;
					}
				}
				catch (final NumberFormatException e) {
					return ValueOrError.Boolean.Error;
				}
				if (aBool != null) {
					aResultValue = ValueOrError.Boolean.of(aBool);
				}
			}
		}
		return aResultValue;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public BooleanCast copy() {
		return new BooleanCast(this);
	}
}

/*
 * Evaluates the one-argument xsd:decimal cast. A string literal is parsed by EvalUtil, a decimal
 * literal is returned unchanged, a boolean becomes 1.0 or 0.0, and other numeric literals are
 * rebuilt as a plain decimal with at least one fractional digit. A null argument, a non-literal
 * value or any other datatype yields ValueOrError.Error.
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

/**
 * <p>Implements the <code>xsd:decimal</code> casting function</p>
 */
public final class DecimalCast extends AbstractFunction implements CastFunction {
	DecimalCast() {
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

		// Error stays the result whenever none of the branches below matches.
		ValueOrError aResultValue = ValueOrError.Error;

		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;
			Datatype aDatatype = aLiteral.datatype();

			// String literals are tested before any datatype, so their label is always parsed as
			// text rather than handled by the numeric branches.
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
				// Integers keep their exact value and floating point numbers go through double, so an
				// xsd:integer 3 becomes the decimal "3.0"; NaN and infinities have no decimal form.
				aResultValue = toDecimalLiteral(aLiteral);
			}
		}

		return aResultValue;
	}

	private static ValueOrError toDecimalLiteral(final Literal theLiteral) {
		BigDecimal aDecimal;
		if (EvalUtil.isIntegerDatatype(theLiteral.datatype())) {
			aDecimal = new BigDecimal(Literal.integerValue(theLiteral));
		}
		else {
			final double aDouble = Literal.doubleValue(theLiteral);
			if (Double.isNaN(aDouble) || Double.isInfinite(aDouble)) {
				return ValueOrError.Error;
			}
			// valueOf goes through Double.toString, so a double 0.1 gives "0.1" instead of the
			// long binary expansion that new BigDecimal(double) would produce.
			aDecimal = BigDecimal.valueOf(aDouble);
		}
		// A scale below 1 means no fractional digits, or a negative scale:
		// BigDecimal.valueOf(1.0E10) has scale -9, and setScale(1) turns it into "10000000000.0"
		// with no rounding.
		if (aDecimal.scale() < 1) {
			aDecimal = aDecimal.setScale(1);
		}
		return ValueOrError.General.of(Values.literal(aDecimal.toPlainString(), Datatype.DECIMAL));
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DecimalCast copy() {
		// The copy is built through the private copy constructor, which hands this instance to
		// AbstractFunction.
		return new DecimalCast(this);
	}
}

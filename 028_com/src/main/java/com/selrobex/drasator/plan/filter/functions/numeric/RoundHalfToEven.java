/*
 * Rounds a numeric literal to a number of decimal places using BigDecimal HALF_EVEN, so ties go to
 * the even neighbour. When only one argument is given, the places default to the literal from
 * ValueOrError.Int.Zero. NumericFunctions.getCommonDatatype combines both argument datatypes to
 * choose whether the result is built as an integer, double, decimal or float literal. Non-numeric
 * arguments, and arithmetic or number-format exceptions, give Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Range;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * <p>Returns the value of the first argument rounded to the number of decimal
 * places defined by the value of the second argument, using IEEE 754
 * "roundTiesToEven."</p>
 *
 */
public final class RoundHalfToEven extends AbstractFunction implements MathFunction {

	public RoundHalfToEven() {
		super(Range.closed(1, 2), XPathFunctions.round_half_to_even.toString(), "http://www.w3.org/2003/11/swrlb#roundHalfToEven");
	}

	public RoundHalfToEven(final List<Expression> args) {
		this();
		setArgs(args);
	}

    private RoundHalfToEven(final RoundHalfToEven expr) {
        super(expr);
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		// The second argument is checked only when present, since a one-argument call has no
		// args[1].
		if (!assertNumericLiteral(args[0]) || (args.length == 2 && !assertNumericLiteral(args[1]))) {
			return ValueOrError.Error;
		}

		final Literal aLeft = (Literal) args[0];
		final Literal aRight = (args.length == 2) ? (Literal) args[1] : ValueOrError.Int.Zero.value();

		final Datatype aLeftDatatype =  aLeft.datatype();
		final Datatype aRightDatatype =	aRight.datatype();

		Literal aResult = null;

		try {
			final Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);
			// 2.5 at scale 0 gives 2 and 3.5 gives 4, while 2.345 at scale 2 gives 2.34;
			// stripTrailingZeros then turns a value such as 2.50 into 2.5.
			final BigDecimal value = Literal.decimalValue(aLeft).setScale(Literal.intValue(aRight), RoundingMode.HALF_EVEN).stripTrailingZeros();

			switch (aDatatype) {
			case INTEGER:
				// longValue discards any fractional part left in value.
				aResult = Values.literal(value.longValue(), Datatype.INTEGER);
				break;
			case DOUBLE:
				aResult = Values.literal(value.doubleValue());
				break;
			case DECIMAL:
				aResult = Values.literal(value);
				break;
			case FLOAT:
				aResult = Values.literal(value.floatValue());
				break;
			// Any other common datatype leaves aResult null when it is wrapped.
			default:
				// pass
			}
			return ValueOrError.General.of(aResult);
		}
		catch (final ArithmeticException | NumberFormatException ae) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String toString() {
		return "roundHalfToEven";
	}

	@Override
	public String getOpString() {
		return "roundHalfToEven";
	}

	@Override
    public void accept(final ExpressionVisitor v) {
        v.visit(this);
    }

	@Override
	public RoundHalfToEven copy() {
		return new RoundHalfToEven(this);
	}
}

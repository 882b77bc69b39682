/*
 * Rounds a numeric literal to a given number of decimal places, defaulting to zero places, with
 * halves rounding toward positive infinity. Integer-typed input passes through as an INTEGER
 * literal. Double, float and decimal input is rounded in BigDecimal by adding half a unit in the
 * last kept place and flooring, then converted back to its own datatype. Other datatypes become a
 * DECIMAL literal of the long value, and bad arguments or arithmetic and number-format exceptions
 * give Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Returns the value of the first argument rounded to the number of decimal
 * places defined by the value of the second argument.
 *
 */
public final class Round extends AbstractFunction implements MathFunction {

	/**
	 * Half a unit, rescaled on each call to build the amount that is added before flooring.
	 */
	private static final BigDecimal HALF = new BigDecimal("0.5");

	public Round() {
		super(Range.closed(1, 2), "ROUND", XPathFunctions.round.toString(), "http://www.w3.org/2003/11/swrlb#round");
	}

	public Round(final Expression arg) {
		this();

		setArgs(Lists.newArrayList(arg));
	}

    private Round(final Round expr) {
        super(expr);
    }

	@Override
	protected ValueOrError internalEvaluate(final Value... args) {
		try {
			if (!assertNumericLiteral(args[0])) {
				return ValueOrError.Error;
			}

			// With one argument the precision stays 0, rounding to whole numbers.
			int precision = 0;
			if (args.length == 2) {
				if (!assertIntegerLiteral(args[1])) {
					return ValueOrError.Error;
				}
				precision = Literal.intValue((Literal) args[1]);
			}

			final Literal aArg = (Literal) args[0];
			Value aResult;

			final Datatype aDatatype = aArg.datatype();
			if (EvalUtil.isIntegerDatatype(aDatatype)) {
				// Integer input keeps its long value; the precision is not applied.
				aResult = Values.literal(Literal.longValue(aArg), Datatype.INTEGER);
			}
			else {
				switch (aDatatype) {
					case DOUBLE:
					case FLOAT:
					case DECIMAL: {
						// A negative precision makes this setScale need rounding, so UNNECESSARY
						// throws ArithmeticException and the catch returns Error.
						BigDecimal toAdd = HALF.setScale(precision + 1, RoundingMode.UNNECESSARY);

						// For precision 2, 0.500 / 100 keeps the dividend's scale of 3, giving
						// 0.005 exactly.
						toAdd = toAdd.divide(new BigDecimal(Math.pow(10, precision)), RoundingMode.UNNECESSARY);

						// 2.345 + 0.005 = 2.350, floored to 2.35; -2.345 + 0.005 = -2.340, floored
						// to -2.34, so halves go upward.
						final BigDecimal val = Literal.decimalValue(aArg)
												.add(toAdd)
												.setScale(precision, RoundingMode.FLOOR);

						switch (aDatatype) {
                            case DOUBLE:
                                aResult = Values.literal(val.doubleValue());
                                break;
                            case FLOAT:
                                aResult = Values.literal(val.floatValue());
                                break;
                            default:
                                aResult = Values.literal(val);
						}
						break;
					}
					default: {
						aResult = Values.literal(Literal.longValue(aArg), Datatype.DECIMAL);
						break;
					}
				}
			}
			return ValueOrError.General.of(aResult);
		}
		catch (final ArithmeticException | NumberFormatException ae) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "ROUND";
	}

	@Override
    public void accept(final ExpressionVisitor v) {
        v.visit(this);
    }

	@Override
	public Round copy() {
		return new Round(this);
	}
}

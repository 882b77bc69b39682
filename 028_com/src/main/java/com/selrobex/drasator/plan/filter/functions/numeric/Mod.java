/*
 * Computes the SWRL remainder of two literal arguments. NumericFunctions.getCommonDatatype picks
 * integer, double, decimal or float arithmetic, and the result is a literal of that kind.
 * Non-literal arguments, and ArithmeticException or NumberFormatException during conversion or
 * arithmetic, give ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * A SWRL mod function
 *
 */
public final class Mod extends AbstractFunction implements MathFunction {
	public Mod() {
		super(2, "http://www.w3.org/2003/11/swrlb#mod");
	}

	public Mod(final Expression theLeft, final Expression theRight) {
		this();
		// The left operand is the dividend and the right the divisor.
		mArgs = Lists.newArrayList(theLeft, theRight);
	}

	private Mod(final Mod theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
		}

		Literal aLeft = (Literal) theArgs[0];
		Literal aRight = (Literal) theArgs[1];

		Datatype aLeftDatatype = aLeft.datatype();
		Datatype aRightDatatype = aRight.datatype();

		try {
			Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);

			Literal aResult = null;

			switch (aDatatype) {
				case INTEGER:
					// Java's remainder takes the sign of the dividend: 7 % 3 gives 1 and -7 % 3
					// gives -1. A zero divisor throws ArithmeticException, which the catch below
					// turns into an error.
					aResult = Values.literal(Literal.longValue(aLeft) % Literal.longValue(aRight), Datatype.INTEGER);
					break;
                case DOUBLE:
					// Floating remainder by zero does not throw; it yields NaN, which is returned
					// as a value.
					aResult = Values.literal(Literal.doubleValue(aLeft) % Literal.doubleValue(aRight));
					break;
                case DECIMAL:
					// BigDecimal remainder also keeps the dividend's sign, so 7.5 remainder 2
					// gives 1.5. It throws ArithmeticException on a zero divisor.
					aResult = Values.literal(Literal.decimalValue(aLeft).remainder(Literal.decimalValue(aRight)));
					break;
                case FLOAT:
					aResult = Values.literal(Literal.floatValue(aLeft) % Literal.floatValue(aRight));
					break;
                default:
                    break;
			}

			return ValueOrError.General.of(aResult);
		}
		catch (ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String getOpString() {
		return "%";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Mod copy() {
		return new Mod(this);
	}
}

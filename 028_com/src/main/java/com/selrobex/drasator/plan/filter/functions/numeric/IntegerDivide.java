/*
 * Evaluates SWRL integer division of two literal arguments and returns an integer literal holding
 * the truncated quotient. NumericFunctions.getCommonDatatype picks the arithmetic from the two
 * operand datatypes. Non-literal arguments, NaN or infinite floating quotients, and
 * ArithmeticException or NumberFormatException all become ValueOrError.Error instead of
 * propagating.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * A SWRL integerDivide function
 *
 */
public final class IntegerDivide extends AbstractFunction implements MathFunction {
	public IntegerDivide() {
		super(2, XPathFunctions.integer_divide.toString(), "http://www.w3.org/2003/11/swrlb#integerDivide");
	}

	public IntegerDivide(final Expression theLeft, final Expression theRight) {
		this();
		// Replaces the argument list after the no-argument constructor runs, so the dividend sits
		// at index 0 and the divisor at index 1.
		mArgs = Lists.newArrayList(theLeft, theRight);
	}

	private IntegerDivide(final IntegerDivide theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
			return ValueOrError.Error;
		}

		Literal aLeft = (Literal) theArgs[0];
		Literal aRight = (Literal) theArgs[1];

		try {
			long aResult;

			// The widest type on either side wins, so an integer divided by a decimal takes the
			// decimal branch, and any double operand forces the double branch.
			Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeft.datatype(), aRight.datatype());
			if (EvalUtil.isIntegerDatatype(aDatatype)) {
				// Long division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3. A
				// zero divisor throws ArithmeticException, which the catch below turns into an
				// error.
				aResult = Literal.longValue(aLeft) / Literal.longValue(aRight);
			}
			else if (aDatatype == Datatype.DOUBLE) {
				double aQuotient = Literal.doubleValue(aLeft) / Literal.doubleValue(aRight);
				// Floating division by zero does not throw, so 1.0 / 0.0 (infinite) and 0.0 / 0.0
				// (NaN) are rejected here. Otherwise a quotient such as 7.5 / 2.0 = 3.75 is cast
				// down to 3.
				if (Double.isNaN(aQuotient) || Double.isInfinite(aQuotient)) {
					return ValueOrError.Error;
				}
				aResult = (long) aQuotient;
			}
			else if (aDatatype == Datatype.DECIMAL) {
				// divideToIntegralValue drops the fractional part, so 7.5 divided by 2 gives 3. A
				// zero divisor throws ArithmeticException.
				aResult = Literal.decimalValue(aLeft).divideToIntegralValue(Literal.decimalValue(aRight)).longValue();
			}
			else if (aDatatype == Datatype.FLOAT) {
				float aQuotient = Literal.floatValue(aLeft) / Literal.floatValue(aRight);
				if (Float.isNaN(aQuotient) || Float.isInfinite(aQuotient)) {
					return ValueOrError.Error;
				}
				aResult = (long) aQuotient;
			}
            else {
                return ValueOrError.Error;
            }

			// Whichever branch computed the quotient, the literal is tagged INTEGER.
			return ValueOrError.General.of(Values.literal(aResult, Datatype.INTEGER));
		}
		catch (ArithmeticException | NumberFormatException e) {
			return ValueOrError.Error;
		}
	}

	@Override
	public String toString() {
		return "integerDivide";
	}

	@Override
	public String getOpString() {
		return "i/";
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public IntegerDivide copy() {
		return new IntegerDivide(this);
	}
}

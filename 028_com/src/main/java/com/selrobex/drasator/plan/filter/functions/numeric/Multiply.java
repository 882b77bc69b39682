/*
 * Multiplies two literals. Two numeric operands are multiplied in the arithmetic of their common
 * datatype from NumericFunctions.getCommonDatatype. A day-time or year-month duration times a
 * number, in either order, is handed to CalendarUtils.multiplyDuration. Any other pairing, a
 * non-literal argument, or an ArithmeticException or NumberFormatException in the numeric path
 * yields ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

/**
 *
 * XPathFunctions library function for the <tt>multiply</tt> operator.
 *
 *
 */
public final class Multiply extends AbstractFunction implements MathFunction {

	/**
	 * Constant definition for the <code>multiply</code> operator name: <tt>*</tt>.
	 */
	public static final String OP = "*";

	public Multiply() {
		super(2, XPathFunctions.multiply.toString());
	}

	/**
	 * Creates a new <var>Multiply</var> expression using the provided operands.
	 *
	 * @param leftArg
	 *        The left argument for the expression.
	 * @param rightArg
	 *        The right argument for the expression.
	 */
	public Multiply(final Expression leftArg, final Expression rightArg) {
		this();
		mArgs = Lists.newArrayList(leftArg, rightArg);
	}

	public Multiply(final Multiply theExpr) {
		super(theExpr);
	}

	@Override
	public ValueOrError evaluate(final Value... theValues) {
		if (!assertRequiredArgs(theValues.length)) {
            return ValueOrError.Error;
		}
		else {
            return internalEvaluate(theValues);
        }
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
            return ValueOrError.Error;
        }

		Literal aLeft = (Literal) theArgs[0];
		Literal aRight = (Literal) theArgs[1];

		Datatype aLeftDatatype = aLeft.datatype();
		Datatype aRightDatatype = aRight.datatype();

		// Numbers are tested first, so a duration operand never reaches the numeric switch.
		if (XMLDatatypes.isNumericDatatype(aLeftDatatype) && XMLDatatypes.isNumericDatatype(aRightDatatype)) {
			try {
				Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);

				Literal aResult = null;

				switch (aDatatype) {
					case INTEGER:
						// Integer operands are multiplied through integerValue rather than
						// longValue, and the product is tagged INTEGER.
						aResult = Values.literal(Literal.integerValue(aLeft).multiply(Literal.integerValue(aRight)), Datatype.INTEGER);
						break;
                    case DOUBLE:
						// For example, an integer 3 and a double 2.5 share DOUBLE, so the product
						// is 7.5.
						aResult = Values.literal(Literal.doubleValue(aLeft) * Literal.doubleValue(aRight));
						break;
                    case DECIMAL:
						aResult = Values.literal(Literal.decimalValue(aLeft).multiply(Literal.decimalValue(aRight)));
						break;
                    case FLOAT:
						aResult = Values.literal(Literal.floatValue(aLeft) * Literal.floatValue(aRight));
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
		else if (aLeftDatatype == Datatype.DURATION_DAYTIME || aLeftDatatype == Datatype.DURATION_YEARMONTH) {
			if (XMLDatatypes.isNumericDatatype(aRightDatatype)) {
				return CalendarUtils.multiplyDuration(aLeft, aRight);
			}
		}
		else if (aRightDatatype == Datatype.DURATION_DAYTIME || aRightDatatype == Datatype.DURATION_YEARMONTH) {
			if (XMLDatatypes.isNumericDatatype(aLeftDatatype)) {
				// The arguments are swapped so the duration always comes first, so 2 times a
				// duration is computed as that duration times 2.
				return CalendarUtils.multiplyDuration(aRight, aLeft);
			}
		}

		// Reached by any non-numeric, non-duration pair, or by a duration paired with a
		// non-numeric value.
		return ValueOrError.Error;
	}

	@Override
	public String toString() {
		return "multiply";
	}

	@Override
	public String getOpString() {
		return OP;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Multiply copy() {
		return new Multiply(this);
	}

}

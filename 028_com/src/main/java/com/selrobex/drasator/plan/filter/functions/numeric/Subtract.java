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
 * <p>
 * A numeric function that does subtraction
 * </p>
 *
 */
public final class Subtract extends AbstractFunction implements MathFunction {

	/**
	 * The op string representation
	 */
	public static final String OP = "-";

	/**
	 * Constructs with no arguments.
	 */
	public Subtract() {
		// Takes exactly two arguments, and is registered under both the XPath subtract name and
		// the SWRL built-in name.
		super(2, XPathFunctions.subtract.toString(), "http://www.w3.org/2003/11/swrlb#subtract");
	}

	/**
	 * Constructs with the specified left and right arguments
	 */
	public Subtract(final Expression theLeft, final Expression theRight) {
		this();
		// Arguments are stored in order: the result is left minus right.
		mArgs = Lists.newArrayList(theLeft, theRight);
	}

	/**
	 * copy constructor
	 */
	public Subtract(Subtract theExpr) {
		super(theExpr);
	}

	/**
	 * Perform subtraction of numeric, calendar or duration arguments.
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {

		// A non-literal argument gives an error here, before the casts below.
		if (!assertLiteral(theArgs[0]) || !assertLiteral(theArgs[1])) {
			return ValueOrError.Error;
		}
		Literal aLeft = (Literal) theArgs[0];
		Literal aRight = (Literal) theArgs[1];

		// argument datatypes
		Datatype aLeftDatatype = aLeft.datatype();
		Datatype aRightDatatype = aRight.datatype();

		// both numbers
		if (XMLDatatypes.isNumericDatatype(aLeftDatatype) && XMLDatatypes.isNumericDatatype(aRightDatatype)) {
			try {
				// get the common arg type
				Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);
				// subtract the two arguments with the common result type
				Literal aResult = null;

				switch (aDatatype) {
					case INTEGER:
						// The operands are subtracted at arbitrary precision, so a difference
						// outside the long range keeps its exact value.
						aResult = Values.literal(Literal.integerValue(aLeft).subtract(Literal.integerValue(aRight)), Datatype.INTEGER);
						break;
					case DOUBLE:
						aResult = Values.literal((Literal.doubleValue(aLeft) - Literal.doubleValue(aRight)));
						break;
					case DECIMAL:
						// Decimal subtraction is exact, so 0.3 - 0.1 gives 0.2 with no binary
						// rounding.
						aResult = Values.literal((Literal.decimalValue(aLeft).subtract(Literal.decimalValue(aRight))));
						break;
					case FLOAT:
						aResult = Values.literal((Literal.floatValue(aLeft) - Literal.floatValue(aRight)));
						break;
					default:
				}

				return ValueOrError.General.of(aResult);
			}
	        catch (ArithmeticException | NumberFormatException e) {
	            return ValueOrError.Error;
	        }
		}
		// dates
		else {
			switch (aLeftDatatype) {
				case DATE:
				case TIME:
				case DATETIME:
				case DATETIMESTAMP:
					if (aRightDatatype == Datatype.DURATION_DAYTIME || aRightDatatype == Datatype.DURATION_YEARMONTH || aRightDatatype == Datatype.DURATION) {
						return CalendarUtils.subtractDurationFromCalendar(aLeft, aRight);
					}
					else if (aRightDatatype == aLeftDatatype) {
						return CalendarUtils.subtractCalendars(aLeft, aRight);
					}
					// any other right operand falls through to duration subtraction
				case DURATION_DAYTIME:
				case DURATION_YEARMONTH:
				case DURATION:
					// Durations are subtracted here, and any right operand that is not a
					// compatible duration is left to CalendarUtils to reject.
					return CalendarUtils.subtractDurations(aLeft, aRight);
				default:
					return ValueOrError.Error;
			}
		}
	}

	@Override
	public String toString() {
		return "subtract";
	}

	@Override
	public String getOpString() {
		return OP;
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Subtract copy() {
		return new Subtract(this);
	}
}

/*
 * Implements binary - over numeric, duration and calendar literals. Two numeric literals are
 * promoted to a common datatype from NumericFunctions and subtracted in that type. Otherwise the
 * left operand's datatype selects a CalendarUtils routine, and for a calendar on the left the
 * right operand picks the routine. Non-literals, numeric parse or arithmetic failures, and left
 * operands outside these families give an error.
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
 * <p>Numeric Functions</p>
 *
 */
public final class Subtract extends AbstractFunction implements MathFunction {

	/**
	 * Operator symbol returned by getOpString.
	 */
	public static final String OP = "-";

	public Subtract() {
		// Passes arity 2, the XPath subtract name and the SWRL subtract URI to the superclass.
		super(2, XPathFunctions.subtract.toString(), "http://www.w3.org/2003/11/swrlb#subtract");
	}

	public Subtract(final Expression theLeft, final Expression theRight) {
		this();
		mArgs = Lists.newArrayList(theLeft, theRight);
	}

	/**
	 * Copies through the superclass; copy() delegates here.
	 */
	public Subtract(final Subtract theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {

		if (!(assertLiteral(theArgs[0]) && assertLiteral(theArgs[1]))) {
			return ValueOrError.Error;
		}

		final Literal aLeft = (Literal) theArgs[0];
		final Literal aRight = (Literal) theArgs[1];
		Datatype aLeftDatatype = aLeft.datatype();
		Datatype aRightDatatype = aRight.datatype();

		if (XMLDatatypes.isNumericDatatype(aLeftDatatype) && XMLDatatypes.isNumericDatatype(aRightDatatype)) {
			try {
				// The common datatype decides the arithmetic. Integer-family operands are
				// subtracted at arbitrary precision and typed xsd:integer.
				Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype);

				Literal aResult = null;
				switch (aDatatype) {
					case INTEGER:
						// Computed with BigDecimal, truncated to a BigInteger and written as its
						// string, typed xsd:integer; e.g. 7 - 10 gives -3.
						aResult = Values.literal(Literal.decimalValue(aLeft).subtract(Literal.decimalValue(aRight)).toBigInteger().toString(), Datatype.INTEGER);
						break;
					case DOUBLE:
						// Primitive subtraction, so an overflow yields infinity rather than an
						// exception.
						aResult = Values.literal(Literal.doubleValue(aLeft) - Literal.doubleValue(aRight));
						break;
					case DECIMAL:
						// BigDecimal subtraction is exact, e.g. 1.0 - 0.1 gives 0.9.
						aResult = Values.literal(Literal.decimalValue(aLeft).subtract(Literal.decimalValue(aRight)));
						break;
					case FLOAT:
						aResult = Values.literal(Literal.floatValue(aLeft) - Literal.floatValue(aRight));
						break;
				}
				
				return ValueOrError.General.of(aResult);
				
			} catch (ArithmeticException | NumberFormatException e) {
				// An operand whose lexical form does not parse throws NumberFormatException and
				// becomes an error.
				return ValueOrError.Error;
			}
		}

		// Subtraction is not commutative, so dispatch is keyed on the left operand. A duration on
		// the left always goes to subtractDurations with both literals as given.
		switch (aLeftDatatype) {
			case DURATION:
			case DURATION_DAYTIME:
			case DURATION_YEARMONTH:
				return CalendarUtils.subtractDurations(aLeft, aRight);
			case DATETIME:
			case DATE:
			case TIME:
				// A calendar minus any kind of duration moves the calendar back by that duration.
				if (aRightDatatype == Datatype.DURATION_DAYTIME || aRightDatatype == Datatype.DURATION_YEARMONTH || aRightDatatype == Datatype.DURATION) {
					return CalendarUtils.subtractDurationFromCalendar(aLeft, aRight);
				} else if (aRightDatatype == aLeftDatatype) {
					// Two calendars of the same datatype, e.g. dateTime minus dateTime, are
					// subtracted from each other.
					return CalendarUtils.subtractCalendars(aLeft, aRight);
				}
				return CalendarUtils.subtractDurations(aLeft, aRight);
		}

		// Left operands outside the duration and calendar families, such as a string, give an
		// error.
		return ValueOrError.Error;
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
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Subtract copy() {
		return new Subtract(this);
	}
}

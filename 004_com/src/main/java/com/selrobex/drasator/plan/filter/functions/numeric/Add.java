/*
 * Implements the binary + operator. Two numeric literals are promoted to a common datatype from
 * NumericFunctions and added in that type. Other pairs of durations and calendars are handed to
 * CalendarUtils. Non-literals, pairs with no matching case, and arithmetic, number-format or
 * illegal-argument failures give ValueOrError.Error. evaluate checks the arity and then calls
 * internalEvaluate directly.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.google.common.collect.Lists;
import com.google.inject.Singleton;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

/**
 * <p>Numeric Functions</p>
 *
 * 
 */
@Singleton
public final class Add extends AbstractFunction implements MathFunction {

	/**
	 * Operator symbol returned by getOpString.
	 */
	public static final String OP = "+";

	public Add() {
		super(2, XPathFunctions.add.toString());
	}

	/**
	 * Stores the operands in left, right order, which internalEvaluate reads as theArgs[0] and
	 * theArgs[1].
	 */
	public Add(final Expression theLeft, final Expression theRight) {
		this();
		mArgs = Lists.newArrayList(theLeft, theRight);
	}

	private Add(final Add theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!(assertLiteral(theArgs[0]) && assertLiteral(theArgs[1]))) {
			return ValueOrError.Error;
		}

		Literal aLeft = (Literal) theArgs[0];
		Literal aRight = (Literal) theArgs[1];
		
		Datatype aLeftDatatype = aLeft.datatype();
		Datatype aRightDatatype = aRight.datatype();

		// Numeric pairs are handled first; only when either side is non-numeric does control reach
		// the duration/calendar switch.
		if (XMLDatatypes.isNumericDatatype(aLeftDatatype) && XMLDatatypes.isNumericDatatype(aRightDatatype)) {
			try {
				Literal aResult = null;
				
				Datatype aDatatype = NumericFunctions.getCommonDatatype(aLeftDatatype, aRightDatatype); 

				switch (aDatatype) {
					case INTEGER:
						// Integer-family operands are added at arbitrary precision and typed xsd:integer.
						aResult = Values.literal(Literal.integerValue(aLeft).add(Literal.integerValue(aRight)), Datatype.INTEGER);
						break;
					case DOUBLE:
						// Primitive addition, so an overflow yields infinity rather than an
						// exception.
						aResult = Values.literal(Literal.doubleValue(aLeft) + Literal.doubleValue(aRight));
						break;
					case DECIMAL:
						// BigDecimal addition is exact, e.g. 0.1 + 0.2 gives 0.3 rather than a
						// binary approximation.
						aResult = Values.literal(Literal.decimalValue(aLeft).add(Literal.decimalValue(aRight)));
						break;
					case FLOAT:
						aResult = Values.literal(Literal.floatValue(aLeft) + Literal.floatValue(aRight));
						break;
				}
				
				return ValueOrError.General.of(aResult);
			} catch (ArithmeticException | NumberFormatException e) {
				return ValueOrError.Error;
			}
		}
		try {
			switch (aLeftDatatype) {
				case DURATION:
				case DURATION_DAYTIME:
				case DURATION_YEARMONTH:
					switch (aRightDatatype) {
						case DURATION:
						case DURATION_DAYTIME:
						case DURATION_YEARMONTH:
							// Any two durations, of whatever kind, are summed by CalendarUtils.
							return CalendarUtils.addDurations(aLeft, aRight);
						case DATETIME:
						case DATE:
						case TIME:
							// The calendar is passed first, so duration + date and date + duration
							// reach the same call with the same argument order.
							return CalendarUtils.addDurationToCalendar(aRight, aLeft);
					}
					break;
				case DATE:
				case TIME:
				case DATETIME:
					switch (aRightDatatype) {
						case DURATION:
						case DURATION_DAYTIME:
						case DURATION_YEARMONTH:
							return CalendarUtils.addDurationToCalendar(aLeft, aRight);
						case DATETIME:
						case DATE:
						case TIME:
							return CalendarUtils.addDurationToCalendar(aRight, aLeft);
					}
					break;
			}
		} catch (IllegalArgumentException e) {
			return ValueOrError.Error;
		}

	

		// Reached for non-numeric pairs with no matching case, e.g. a string plus an integer, or a
		// duration plus a string.
		return ValueOrError.Error;
	}

	/**
	 * Checks the argument count through assertRequiredArgs, then passes the values straight to
	 * internalEvaluate.
	 */
	@Override
	public ValueOrError evaluate(final Value... theValues) {
		assertRequiredArgs(theValues.length);

		return internalEvaluate(theValues);
	}

	@Override
	public String toString() {
		return "add";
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
	public Add copy() {
		return new Add(this);
	}
}

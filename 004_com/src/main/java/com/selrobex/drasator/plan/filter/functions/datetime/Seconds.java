/*
 * Evaluates SECONDS for one literal argument by switching on its datatype. Time and dateTime
 * values give whole seconds plus any fractional part. Day-time durations give the seconds field
 * modulo 60, signed by the duration. Year-month durations give zero. Non-literals, other datatypes
 * and values that fail to parse give ValueOrError.Error.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.util.List;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Extract the seconds from a date-time, time or day-time duration.</p>
 */
public final class Seconds extends AbstractFunction implements DateTimeFunction {

	public Seconds() {
		super(1, "SECONDS", XPathFunctions.seconds_from_dateTime.toString(), XPathFunctions.seconds_from_time.toString(), XPathFunctions.seconds_from_duration.toString());
	}

	/**
	 * Sets the argument expressions only after the no-argument constructor has passed the arity
	 * and names to the superclass.
	 */
	public Seconds(List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Seconds(Seconds theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Checked before the cast below, so a non-literal argument becomes an error instead of a
		// ClassCastException.
		if (!assertLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		Literal aLiteral = (Literal) theArgs[0];
		
		Datatype aDatatype = aLiteral.datatype();
		
		switch (aDatatype) {
			case TIME:
			case DATETIME: {
				final XMLGregorianCalendar aCal;
				try {
					// A lexical form that does not parse as a calendar throws
					// IllegalArgumentException, which is returned as an error rather than
					// propagated.
					aCal = Literal.calendarValue(aLiteral);
				}
				catch (IllegalArgumentException e) {
					return ValueOrError.Error;
				}
	
				// getFractionalSecond is null when the value has no fraction, and zero keeps the
				// sum defined; for example 12:30:45.25 gives 0.25 + 45 = 45.25.
				final BigDecimal aFractionalSecond = aCal.getFractionalSecond() != null
						? aCal.getFractionalSecond()
						: BigDecimal.ZERO;
	
				return ValueOrError.General.of(Values.literal(aFractionalSecond.add(new BigDecimal(aCal.getSecond()))));
			}
			case DURATION_DAYTIME: {
				// A null return signals a duration literal that could not be read.
				Duration aDuration = CalendarUtils.assertDurationLiteral(aLiteral);
				if (aDuration == null) {
					return ValueOrError.Error;
				}
	
				final BigDecimal aSeconds = (BigDecimal)aDuration.getField(DatatypeConstants.SECONDS);
				
				// The remainder part of divideAndRemainder keeps only seconds below a minute, e.g.
				// a seconds field of 75.5 gives 15.5. A missing seconds field gives zero.
				final BigDecimal aResult = aSeconds == null 
						? BigDecimal.ZERO 
						: aSeconds.divideAndRemainder(BigDecimal.valueOf(60L) )[1];

				// Duration fields are unsigned and the sign is held separately, so -PT5S has
				// seconds field 5 and yields -5 here.
				final boolean isNegative = aDuration.getSign() < 0;
				
				return ValueOrError.General.of(Values.literal(isNegative ? aResult.negate() : aResult));
			}
			case DURATION_YEARMONTH: {
				// A year-month duration has no seconds component, so the answer is zero rather
				// than an error.
				return ValueOrError.General.of(Values.literal(BigDecimal.ZERO) );
			}
			default: {
				return ValueOrError.Error;
			}
		}
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Seconds copy() {
		return new Seconds(this);
	}
}

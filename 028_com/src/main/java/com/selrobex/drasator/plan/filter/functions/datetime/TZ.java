/*
 * Implements the TZ filter function. It takes one date/time literal and returns its timezone
 * offset as a plain string literal: "Z" for a zero offset, or an empty string when no timezone is
 * set. A non-date/time argument, or a label that cannot be parsed into a calendar, yields an error
 * value.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

public final class TZ extends AbstractFunction implements DateTimeFunction {

	public TZ() {
		super(1, "TZ");
	}

	public TZ(final List<Expression> theArgs) {
		this();

		setArgs(theArgs);
	}

	private TZ(final TZ theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		if (!assertLiteral(theArgs[0], DateTimeFunction::isDateTimeType)) {
			return ValueOrError.Error;
		}

		try {
			Literal aValue = (Literal) theArgs[0];
			XMLGregorianCalendar aCal = Literal.calendarValue(aValue);
			StringBuilder aResult = new StringBuilder();
			// The offset is in minutes. For example, -330 appends "-", then tzh 5 and tzm 30, each
			// padded to two digits, giving "-05:30".
			int tz = aCal.getTimezone();
			if (tz != DatatypeConstants.FIELD_UNDEFINED) {
				if (tz == 0) {
					//zulu time
					aResult.append("Z");
				} else {
					if (tz < 0) {
						aResult.append("-");
						tz *= -1;
					}
					// assume the gregorian calendar uses minutes
					int tzh = tz / 60;
					int tzm = tz - (tzh * 60);
					if (tzh < 10) {
						aResult.append("0");
					}
					aResult.append(tzh).append(":");
					if (tzm < 10) {
						aResult.append("0");
					}
					aResult.append(tzm);
				}
			}

			// An undefined timezone leaves the builder empty, so that case returns an empty string
			// literal rather than an error.
			return ValueOrError.General.of(Values.literal(aResult.toString()));
		} catch (IllegalArgumentException e) {
			// thrown if a String could not be converted to a XMLGregorianCalendar
			return ValueOrError.Error;
		}
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public TZ copy() {
		return new TZ(this);
	}
}

/*
 * Formats the timezone of an xsd:dateTime literal as a plain string. The calendar's offset in
 * minutes becomes "Z" when zero, or a sign followed by a zero-padded hh:mm. The literal is empty
 * when the value has no timezone. A non-dateTime argument, or a value that fails to parse, gives
 * an error.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Returns the timezone as a plain literal.</p>
 *
 */
public final class TZ extends AbstractFunction implements DateTimeFunction {

	public TZ() {
		super(1, "TZ");
	}

	public TZ(List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private TZ(final TZ theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		// Only literals typed xsd:dateTime pass; every other argument becomes an error here.
		if (!assertTypedLiteral(theArgs[0], Datatype.DATETIME)) {
			return ValueOrError.Error;
		}

		try {
			Literal aValue = (Literal) theArgs[0];
			XMLGregorianCalendar aCal = Literal.calendarValue(aValue);
			StringBuilder aResult = new StringBuilder();
	
			int tz = aCal.getTimezone();
			
			// FIELD_UNDEFINED means the lexical form carried no timezone; nothing is appended and
			// an empty literal is returned.
			if (tz != DatatypeConstants.FIELD_UNDEFINED) {
				if (tz == 0) {
					aResult.append("Z");
				}
				else{
					// The sign is written first and the offset made positive, so the hour and
					// minute arithmetic below works on the magnitude.
					if (tz < 0) {
						aResult.append("-");
						tz *= -1;
					}
					else {
						aResult.append("+");
					}
					
					// Splits the minutes into hours and leftover minutes; e.g. -330 writes "-",
					// then 330 gives 5 hours and 30 minutes, formatted -05:30.
					int tzh = tz / 60;
					int tzm = tz - (tzh * 60);
					
					// Single-digit parts get a leading zero so each part always has two digits.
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

			return ValueOrError.General.of(Values.literal(aResult.toString()));
		}
		catch (IllegalArgumentException e) {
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

package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Returns the resolution of the date and time arguments using the xsd:dateTime format.</p>
 *
 * <p>Ex.</p>
 *
 * <p>Input: 2005, 11, 18, 22, 10, 30, +5:00</p>
 * <p>Result: 2005-11-18T22:10:30+05:00</p>
 */
public final class DateTime extends AbstractFunction {
	public DateTime() {
		// Takes six or seven arguments: year, month, day, hour, minute, seconds and an optional
		// time zone string.
		super(Range.closed(6, 7), SWRLB.ontology().term("dateTime").stringValue());
	}

    @Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Literal aYear = assertTypedLiteral(theArgs[0], XMLSchema.INTEGER);
		Literal aMonth = assertTypedLiteral(theArgs[1], XMLSchema.INTEGER);
		Literal aDay = assertTypedLiteral(theArgs[2], XMLSchema.INTEGER);
		Literal aHour = assertTypedLiteral(theArgs[3], XMLSchema.INTEGER);
		Literal aMinute = assertTypedLiteral(theArgs[4], XMLSchema.INTEGER);
		Literal aSecond = assertTypedLiteral(theArgs[5], XMLSchema.DECIMAL);
		Literal aTZ = theArgs.length == 7 ? assertStringLiteral(theArgs[6]) : null;

		// Every field of a fresh calendar starts undefined, so without a seventh argument the
		// result has no time zone.
		XMLGregorianCalendar date = DrasatorValueFactory.instance().getDatatypeFactory().newXMLGregorianCalendar();
		date.setYear(aYear.integerValue());
		date.setMonth(aMonth.intValue());
		date.setDay(aDay.intValue());
		date.setHour(aHour.intValue());
		date.setMinute(aMinute.intValue());
		// Only the whole seconds go in here; the fraction is added below. For 30.25 this sets 30.
		date.setSecond(aSecond.decimalValue().intValue());

		if (aTZ != null) {
			String aTZValue = aTZ.stringValue();
			// A leading sign marks a numeric offset such as "+5:00". It becomes "GMT+5:00", whose
			// raw offset of 18,000,000 ms is stored as 300 minutes. An ID that TimeZone cannot
			// parse resolves to GMT, which gives an offset of 0.
			if (aTZValue.startsWith("+") || aTZValue.startsWith("-")) {
				// Then we are using a numeric offset which we first have to convert to an Id;
				aTZValue = "GMT" + aTZValue;
			}

			// normal field, so it is in minutes
			date.setTimezone((int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aTZValue).getRawOffset()));
		}

		// For 30.25 the difference is 0.25, which becomes the fractional second. For 30 it is
		// zero, and no fraction is written.
		BigDecimal difference = aSecond.decimalValue().subtract(new BigDecimal(date.getSecond()));

		// only set a fractional second when there is one
		if (difference.compareTo(BigDecimal.ZERO) != 0) {
			date.setFractionalSecond(difference);
		}

		return Values.literal(date);
	}
}

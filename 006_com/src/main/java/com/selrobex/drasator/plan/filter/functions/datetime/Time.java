/*
 * Builds an xsd:time value from hour, minute and decimal seconds, plus an optional timezone
 * string. The whole seconds go into the calendar's second field and the leftover fraction is
 * stored separately. A timezone name or a bare offset is converted to minutes through
 * java.util.TimeZone.
 */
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

/**
 * <p>Returns the {@link DrasatorValueFactory.XSD#TIME} constructed from the {@code (xsd:integer,xsd:integer,xsd:decimal,xsd:string[])}</p>
 *
 *
 */
public final class Time extends AbstractFunction {

	public Time() {
		// Three or four arguments are accepted; the fourth is the optional timezone.
		super(Range.closed(3, 4), SWRLB.ontology().term("time").stringValue());
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		Literal aHour = assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.INTEGER);
		Literal aMinute = assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.INTEGER);
		Literal aSecond = assertTypedLiteral(theArgs[2], DrasatorValueFactory.XSD.DECIMAL);
		// When there are only three arguments, aTZ stays null and the timezone is left unset.
		Literal aTZ = theArgs.length == 4 ? assertStringLiteral(theArgs[3]) : null;

		final XMLGregorianCalendar date = DrasatorValueFactory.instance().getDatatypeFactory().newXMLGregorianCalendar();

		date.setHour(aHour.intValue());
		date.setMinute(aMinute.intValue());
		// intValue truncates, so 12.75 sets second 12; the fraction is restored below.
		date.setSecond(aSecond.decimalValue().intValue());

		if (aTZ != null) {
			String aTZValue = aTZ.stringValue();

			// a bare +/- offset is read as a GMT offset
			if (aTZValue.startsWith("+") || aTZValue.startsWith("-")) {
				aTZValue = "GMT" + aTZValue;
			}
			// Only the raw offset is used, so daylight saving is ignored, and TimeZone.getTimeZone
			// falls back to GMT for an unrecognised ID, which gives offset 0. For example, +05:30
			// becomes GMT+05:30, which is 19800000 ms and so 330 minutes.
			date.setTimezone((int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aTZValue).getRawOffset()));
		}

		// For example, 12.75 minus 12 gives 0.75.
		final BigDecimal difference = aSecond.decimalValue().subtract(new BigDecimal(date.getSecond()));

		// With whole seconds the fractional field stays unset, so the value has no fraction part.
		if (difference.compareTo(BigDecimal.ZERO) != 0) {
			date.setFractionalSecond(difference);
		}

		return Values.literal(date);
	}
}

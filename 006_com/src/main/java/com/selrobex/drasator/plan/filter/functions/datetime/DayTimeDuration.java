/*
 * Builds an xsd:dayTimeDuration from days, hours and minutes given as xsd:integer, seconds given
 * as any numeric literal, and an optional xsd:boolean sign that defaults to positive. The parts
 * are summed into one millisecond count and split back into normalized day, hour, minute and
 * second fields. The duration is then rebuilt so that zero fields are left out of the literal.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.Duration;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>Returns an xsd:dayTimeDuration from the provided dt parts.</p>
 */
public final class DayTimeDuration extends AbstractFunction {
	public DayTimeDuration() {
		super(Range.closed(4, 5), SWRLB.ontology().term("dayTimeDuration").stringValue());
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			long aDayInMil = assertTypedLiteral(theArgs[0], XMLSchema.INTEGER).longValue() * 24 * 60 * 60 * 1000;
			long aHourInMil = assertTypedLiteral(theArgs[1], XMLSchema.INTEGER).longValue() * 60 * 60 * 1000;
			long aMinuteInMil = assertTypedLiteral(theArgs[2], XMLSchema.INTEGER).longValue() * 60 * 1000;
			// Seconds are multiplied by 1000 and truncated by longValue, so digits below the
			// millisecond are lost.
			long aSecondInMil = assertNumericLiteral(theArgs[3]).decimalValue().multiply(BigDecimal.valueOf(1000L)).longValue();
			boolean positive = true;

			if (theArgs.length == 5) {
				positive = assertTypedLiteral(theArgs[4], XMLSchema.BOOLEAN).booleanValue();
			}

			// Summing before splitting carries any overflow upward: 25 hours becomes 1 day and 1
			// hour.
			long duration = aSecondInMil + aMinuteInMil + aHourInMil + aDayInMil;

			duration = positive ? duration : duration * -1;

			// The fields are set directly: the JDK's newDurationDayTime(long) drops whole months.
			long aAbs = Math.abs(duration);
			// For 1, 2, 3 and 4.5 the total is 93784500 ms, which splits into 1 day, 2 hours (26 %
			// 24), 3 minutes (1563 % 60) and 4.500 seconds; the scale of 3 keeps the milliseconds.
			Duration theDuration = DrasatorValueFactory.instance().getDatatypeFactory().newDuration(duration >= 0, null, null, BigInteger.valueOf(aAbs / 86400000L), BigInteger.valueOf(aAbs / 3600000L % 24),
			                                                                                         BigInteger.valueOf(aAbs / 60000L % 60), BigDecimal.valueOf(aAbs % 60000L, 3));

			BigInteger days = null;

			BigInteger hours = null;

			BigInteger minutes = null;

			BigDecimal seconds = null;

			// Fields that are zero stay null, so the rebuilt duration omits them, for example
			// P1DT4.500S instead of also listing zero hours and minutes.
			if (theDuration.getDays() > 0) {
				days = BigInteger.valueOf(theDuration.getDays());
			}

			if (theDuration.getHours() > 0) {
				hours = BigInteger.valueOf(theDuration.getHours());
			}

			if (theDuration.getMinutes() > 0) {
				minutes = BigInteger.valueOf(theDuration.getMinutes());
			}

			if (((BigDecimal)theDuration.getField(DatatypeConstants.SECONDS)).floatValue() > 0) {
				seconds = (BigDecimal) theDuration.getField(DatatypeConstants.SECONDS);
			}

			// When every field is zero, days is set to 0 so the duration still holds one field and
			// reads P0D for a positive sign.
			if (days == null && hours == null && minutes == null && seconds == null) {
				days = BigInteger.ZERO;
			}

			theDuration = DrasatorValueFactory.instance().getDatatypeFactory().newDuration(positive, null, null, days, hours, minutes, seconds);

			return Values.literal(theDuration);
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}

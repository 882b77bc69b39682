package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.google.common.collect.Range;

import java.math.BigDecimal;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>The function component of <code>dateTime(y,mo,d,h,mi,s[,tz])</code>. The constructor form of SWRLB:dateTime.</p>
 *
 */
public final class DateTime extends AbstractFunction implements DateTimeFunction {

	/**
	 * Accepts six or seven arguments; the seventh, when present, is the timezone string.
	 */
	public DateTime() {
		super(Range.closed(6, 7), SWRLB.ontology().term("dateTime").stringValue());
	}

	public DateTime(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private DateTime(final DateTime theExpr) {
		super(theExpr);
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws ExpressionEvaluationException {
		// Year through minute must be xsd:integer literals, while seconds is xsd:decimal so it can
		// carry a fraction.
		final Literal aYear = assertTypedLiteral(theArgs[0], XMLSchema.INTEGER);
		final Literal aMonth = assertTypedLiteral(theArgs[1], XMLSchema.INTEGER);
		final Literal aDay = assertTypedLiteral(theArgs[2], XMLSchema.INTEGER);
		final Literal aHour = assertTypedLiteral(theArgs[3], XMLSchema.INTEGER);
		final Literal aMinute = assertTypedLiteral(theArgs[4], XMLSchema.INTEGER);
		final Literal aSecond =  assertTypedLiteral(theArgs[5], XMLSchema.DECIMAL);

		final Literal aTZ = theArgs.length == 7 ? assertStringLiteral(theArgs[6]) : null;

		XMLGregorianCalendar date = DrasatorValueFactory.instance().getDatatypeFactory().newXMLGregorianCalendar();

		date.setYear(aYear.integerValue());
		date.setMonth(aMonth.intValue());
		date.setDay(aDay.intValue());
		date.setHour(aHour.intValue());
		date.setMinute(aMinute.intValue());
		// Only whole seconds go here, because intValue truncates: 30.25 sets 30 and the remaining
		// 0.25 is applied as the fractional second below.
		date.setSecond(aSecond.decimalValue().intValue());

		if (aTZ != null) {
			String aTZValue = aTZ.stringValue();
			if (aTZValue.startsWith("+") || aTZValue.startsWith("-")) {
				// Note: custom offsets have "GMT" prepended or they can't be parsed by TimeZone
				aTZValue = "GMT" + aTZValue;
			}

			// getRawOffset ignores daylight saving, and an ID TimeZone cannot resolve falls back
			// to GMT, giving offset 0. Example: "+05:30" becomes GMT+05:30, which is 19,800,000
			// ms, so 330 minutes.
			date.setTimezone((int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aTZValue).getRawOffset()));
		}

		final BigDecimal difference = aSecond.decimalValue().subtract(new BigDecimal(date.getSecond()));
		// The fraction is set only when non-zero, so a whole-second input carries no fractional
		// part.
		if (difference.compareTo(BigDecimal.ZERO) != 0) {
			date.setFractionalSecond(difference);
		}

		return Values.literal(date);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public DateTime copy() {
		return new DateTime(this);
	}
}

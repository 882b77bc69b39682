package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.google.common.collect.Range;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Builds an xsd date calendar from a year, month and day, plus an optional timezone ID.
 */
public final class Date extends AbstractFunction implements DateTimeFunction {

	public Date() {
		// This accepts three or four arguments. The function is registered under the SWRLB "date"
		// term.
		super(Range.closed(3,4), new String[]{SWRLB.ontology().term("date").stringValue()});
	}

	public Date(final List<Expression> theArgs) {
		this();
		setArgs(theArgs);
	}

	private Date(final Date theDate) {
		super(theDate);
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws ExpressionEvaluationException {
		Literal aYear = assertTypedLiteral(theArgs[0], XMLSchema.INTEGER);
		Literal aMonth = assertTypedLiteral(theArgs[1], XMLSchema.INTEGER);
		Literal aDay = assertTypedLiteral(theArgs[2], XMLSchema.INTEGER);
		// The fourth argument, when present, must be a string literal that holds a timezone ID.
		Literal aTZ = (theArgs.length == 4)?(assertStringLiteral(theArgs[3])):(null);

		XMLGregorianCalendar date = DrasatorValueFactory.instance().getDatatypeFactory().newXMLGregorianCalendar();
		// The year is taken as a BigInteger, so it is not limited to the int range. Month and day
		// are plain ints.
		date.setYear(aYear.integerValue());
		// XMLGregorianCalendar setters throw IllegalArgumentException when a value is out of
		// range, such as month 13.
		date.setMonth(aMonth.intValue());
		date.setDay(aDay.intValue());
		if (aTZ != null) {
			// raw offset of the named time zone, converted from milliseconds to minutes
			date.setTimezone((int) TimeUnit.MILLISECONDS.toMinutes(TimeZone.getTimeZone(aTZ.stringValue()).getRawOffset()));
		}
		return Values.literal(date);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Date copy() {
		return new Date(this);
	}
}

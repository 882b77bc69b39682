/*
 * Builds the timezone text of an xsd:dateTime argument: "Z" for a zero offset, otherwise a
 * zero-padded hh:mm offset, and an empty string when the calendar has no timezone. The result is
 * returned as a literal from the shared value factory.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;

import java.util.List;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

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
	protected Value internalEvaluate(final Value... theArgs) throws ExpressionEvaluationException {
		Literal aValue = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);

		XMLGregorianCalendar aCal = aValue.calendarValue();

		StringBuilder aResult = new StringBuilder();

		// FROM JavaDoc
		// Return the timezone in minutes as defined in XML Schema Part 2: Datatypes, Vol 2, Sect 3.2.7.3.
		int tz = aCal.getTimezone();
		// With no timezone set, nothing is appended, so the function returns an empty literal.
		if (tz != DatatypeConstants.FIELD_UNDEFINED) {
			if (tz == 0) {
				aResult.append("Z");
			}
			else {
				// Only negative offsets get a sign; positive ones come out unsigned, e.g. 90 gives
				// "01:30".
				if (tz < 0) {
					aResult.append("-");
					tz *= -1;
				}

				// Example: an offset of -330 appends "-", then 330 splits into tzh 5 and tzm 30,
				// giving "-05:30".
				int tzh = tz / 60;
				int tzm = tz - (tzh * 60);

				if (tzh < 10) {
					aResult.append("0");
				}
				aResult.append(tzh)
				       .append(":");

				if (tzm < 10) {
					aResult.append("0");
				}
				aResult.append(tzm);
			}
		}


		return DrasatorValueFactory.instance().createLiteral(aResult.toString());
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

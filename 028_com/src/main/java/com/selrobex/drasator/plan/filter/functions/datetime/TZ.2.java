/*
 * Implements a one-argument function that renders the timezone of an xsd:dateTime as a plain
 * string literal. The argument must be a literal typed xsd:dateTime. Its timezone offset in
 * minutes is read from the calendar value and formatted as Z for zero, or as an optionally signed,
 * zero-padded hh:mm. A value without a timezone gives an empty string.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Returns the timezone of an xsd:dateTime as a string, empty if it has none
 *
 */
public final class TZ extends AbstractFunction implements DateTimeFunction {

    public TZ() {
        // Exactly one argument is accepted, under the name TZ.
        super(1, "TZ");
    }


    private TZ(final TZ theExpr) {
    	super(theExpr);
	}

	/**
     * {@inheritDoc}
     */
    @Override
    protected Value internalEvaluate(final Value... theArgs) throws ExpressionEvaluationException {
        // assertTypedLiteral checks the datatype and returns the argument as a Literal, and the
        // signature lets it raise ExpressionEvaluationException.
        final Literal aValue = assertTypedLiteral(theArgs[0], XMLSchema.DATETIME);

        final XMLGregorianCalendar aCal = aValue.calendarValue();

        final StringBuilder aResult = new StringBuilder();
        // getTimezone gives the offset in minutes, or FIELD_UNDEFINED when none is set; in that
        // case the builder stays empty and an empty literal is returned.
        int tz = aCal.getTimezone();
        if (tz != DatatypeConstants.FIELD_UNDEFINED) {
            // A zero offset is written as Z rather than 00:00.
            if (tz == 0) {
                aResult.append("Z");
            }
            else {

                // A negative offset gets a leading minus and is then made positive so the division
                // below yields non-negative parts; positive offsets get no sign.
                if (tz < 0) {
                    aResult.append("-");
                    tz*=-1;
                }

                // For -330 minutes, after the sign step tz is 330, so tzh is 5 and tzm is 30, and
                // the output is -05:30.
                final int tzh = tz / 60;
                final int tzm = tz - (tzh*60);

                // Hours below 10 are padded to two digits, so 5 becomes 05.
                if (tzh < 10) {
                    aResult.append("0");
                }
                aResult.append(tzh).append(":");
                // Minutes are padded the same way, so an offset of 60 gives 01:00.
                if (tzm < 10) {
                    aResult.append("0");
                }
                aResult.append(tzm);
            }
        }


        // The result is an untyped string literal, not a duration.
        return DrasatorValueFactory.instance().createLiteral(aResult.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public TZ copy() {
        return new TZ(this);
    }
}

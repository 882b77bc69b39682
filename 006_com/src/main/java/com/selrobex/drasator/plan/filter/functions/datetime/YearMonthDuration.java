/*
 * Builds an xsd:yearMonthDuration from years and months, with an optional sign flag. Both counts
 * are folded into a total in months and then split back into whole years and leftover months, so a
 * month count of twelve or more carries into years.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.google.common.collect.Range;

import java.math.BigInteger;

import javax.xml.datatype.Duration;

import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>
 * Returns the {@link DrasatorValueFactory.XSD#DURATION_YEARMONTH} constructed from the parameters (xsd:integer, xsd:integer,
 * xsd:boolean[])
 * </p>
 *
 *
 */
public final class YearMonthDuration extends AbstractFunction {

    public YearMonthDuration() {
        // Two or three arguments are accepted; the third is the optional sign.
        super(Range.closed(2, 3), SWRLB.ontology().term("yearMonthDuration").stringValue());
    }

    @Override
    protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {

        try {
            // Years are converted to months first, so 1 year and 14 months gives a total of 26.
            final long aYearInMonths = assertTypedLiteral(theArgs[0], XMLSchema.INTEGER).longValue() * 12;
            final long aMonth = assertTypedLiteral(theArgs[1], XMLSchema.INTEGER).longValue();
            // Without a third argument the duration is positive; with one, the boolean literal
            // decides the sign.
            final boolean positive = theArgs.length != 3 || assertTypedLiteral(theArgs[2],
                    DrasatorValueFactory.XSD.BOOLEAN).booleanValue();

            final long duration = aYearInMonths + aMonth;

            // A total of 26 months gives 2 years, with 26 minus 24, or 2, months left over.
            final long yearsL = duration / 12;

            BigInteger years = yearsL > 0 ? BigInteger.valueOf(yearsL) : null;
            // Zero parts are passed as null, so the duration leaves them out.
            BigInteger months = duration - (yearsL * 12) > 0 ? BigInteger.valueOf(duration - (yearsL * 12)) : null;

            // A total of zero would leave both parts null, so zero years is set to give the
            // duration a field; for example, 0 and 0 give zero years.
            if ((years == null && months == null)) {
                years = BigInteger.ZERO;
            }

            final Duration theDuration = DrasatorValueFactory.instance().getDatatypeFactory()
                    .newDuration(positive, years, months, null, null, null, null);
            return Values.literal(theDuration);
        }
        catch (NumberFormatException e) {
            // A NumberFormatException from reading the integer literals is rethrown as a
            // FunctionEvaluationException.
            throw new FunctionEvaluationException(e);
        }
    }
}

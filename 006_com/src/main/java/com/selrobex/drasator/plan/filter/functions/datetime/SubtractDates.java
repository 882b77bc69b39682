/*
 * Filter function that checks both arguments are xsd:date literals and hands them, in call order,
 * to CalendarUtils.subtractCalendars, which produces the result.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

/**
 * <p>A function to subtract the dates of two {@link DrasatorValueFactory.XSD#DATE}s.</p>
 *
 *
 */
public final class SubtractDates extends AbstractFunction {

	public SubtractDates() {
		// Range.closed(2, 2) admits exactly two arguments.
		super(Range.closed(2, 2), "subtractDates");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		// Each argument passes through assertTypedLiteral with the date datatype before the
		// subtraction runs.
		return CalendarUtils.subtractCalendars(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DATE),
                                               assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DATE));
	}
}

/*
 * Filter function that checks both arguments are xsd:time literals and passes them, in call order,
 * to CalendarUtils.subtractCalendars.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

/**
 * <p>A function to subtract the times of two {@link DrasatorValueFactory.XSD#TIME}s.</p>
 *
 *
 */
public final class SubtractTimes extends AbstractFunction {

	public SubtractTimes() {
		// Exactly two arguments; the string is the function's identifier.
		super(Range.closed(2, 2), "subtractTimes");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		// This is the same CalendarUtils call as the date subtraction, with only the required
		// datatype switched to xsd:time for both operands.
		return CalendarUtils.subtractCalendars(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.TIME),
                                               assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.TIME));
	}
}

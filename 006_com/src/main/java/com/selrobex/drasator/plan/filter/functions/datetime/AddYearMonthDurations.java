/*
 * Adds two xsd:yearMonthDuration values, passing the closed range 2 to 2 to the base constructor.
 * CalendarUtils.addDurations types the sum like the first argument, so P1Y plus P6M gives P1Y6M.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

public final class AddYearMonthDurations extends AbstractFunction {

	public AddYearMonthDurations() {
		super(Range.closed(2, 2), "addYearMonthDurations");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		return CalendarUtils.addDurations(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DURATION_YEARMONTH), assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_YEARMONTH));
	}
}

/*
 * Adds an xsd:yearMonthDuration to an xsd:dateTime. Both arguments go through assertTypedLiteral
 * with those datatypes, and CalendarUtils.addDurationToCalendar returns a literal keeping the
 * xsd:dateTime type of the first argument.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import org.openrdf.model.Value;

public final class AddYearMonthDurationToDateTime extends AbstractFunction {

	public AddYearMonthDurationToDateTime() {
		super(2, "addYearMonthDurationToDateTime");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		return CalendarUtils.addDurationToCalendar(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DATETIME), assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_YEARMONTH));
	}
}

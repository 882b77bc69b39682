/*
 * Divides an xsd:yearMonthDuration literal by an xsd:double, delegating to the same
 * CalendarUtils.divideDuration helper as the day-time variant. It accepts exactly two arguments,
 * since the closed range is 2 to 2.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

/**
 * <p>Divides a <code>yearMonthDuration</code> by a numerical divisor, returning a <code>yearMonthDuration</code> result.</p>
 */
public final class DivideYearMonthDuration extends AbstractFunction {
	public DivideYearMonthDuration() {
		super(Range.closed(2, 2), "divideYearMonthDuration");
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		// Both arguments pass through assertTypedLiteral before the helper runs, so a wrong
		// datatype in either position stops evaluation first.
		return CalendarUtils.divideDuration(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DURATION_YEARMONTH), assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DOUBLE));
	}
}

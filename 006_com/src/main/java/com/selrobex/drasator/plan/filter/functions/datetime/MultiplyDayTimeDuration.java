/*
 * Multiplies an xsd:dayTimeDuration literal by an xsd:double, taking exactly two arguments with
 * the duration first, and lets CalendarUtils.multiplyDuration compute the result.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

public final class MultiplyDayTimeDuration extends AbstractFunction {
	public MultiplyDayTimeDuration() {
		// The function is registered under its bare name, with no ontology namespace.
		super(Range.closed(2, 2), "multiplyDayTimeDuration");
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		return CalendarUtils.multiplyDuration(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DURATION_DAYTIME), assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DOUBLE));
	}
}

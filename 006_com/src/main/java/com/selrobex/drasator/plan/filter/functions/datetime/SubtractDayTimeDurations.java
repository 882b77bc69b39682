/*
 * Filter function that checks both arguments are xsd:dayTimeDuration literals and passes them, in
 * order, to CalendarUtils.subtractDurations.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.google.common.collect.Range;

import org.openrdf.model.Value;

/**
 * <p>A function to subtract two {@link DrasatorValueFactory.XSD#DURATION_DAYTIME}s.</p>
 * 
 *
 */
public final class SubtractDayTimeDurations extends AbstractFunction {

	public SubtractDayTimeDurations() {
		// Range.closed(2, 2) admits exactly two arguments.
		super(Range.closed(2, 2), "subtractDayTimeDurations");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		// Both operands must carry the same duration datatype; each is checked by
		// assertTypedLiteral before CalendarUtils runs.
		return CalendarUtils.subtractDurations(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DURATION_DAYTIME),
                                               assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DURATION_DAYTIME));
	}
}

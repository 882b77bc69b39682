/*
 * Divides an xsd:dayTimeDuration literal by an xsd:double, taking exactly two arguments and
 * delegating the arithmetic to CalendarUtils.divideDuration.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import org.openrdf.model.Value;

public final class DivideDayTimeDuration extends AbstractFunction {
	public DivideDayTimeDuration() {
		super(2, "divideDayTimeDuration");
	}

    @Override
    protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
        // The duration must come first and the divisor second; both are type-checked before
        // CalendarUtils is called.
        return CalendarUtils.divideDuration(assertTypedLiteral(theArgs[0], DrasatorValueFactory.XSD.DURATION_DAYTIME), assertTypedLiteral(theArgs[1], DrasatorValueFactory.XSD.DOUBLE));
    }
}

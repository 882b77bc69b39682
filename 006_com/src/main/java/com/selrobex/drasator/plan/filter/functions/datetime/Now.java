/*
 * Supplies a zero-argument NOW function that returns one calendar literal captured when the
 * instance is built. initialize creates a new instance, which captures the clock again.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;

import java.util.GregorianCalendar;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Returns the date and time associated with the start of the current query.</p>
 *
 *
 */
final class Now extends AbstractFunction {

	/**
	 * Set once in the constructor; every evaluation of this instance returns this same literal.
	 */
	private final Literal now;

	public Now() {
		super(0, "NOW");

		// Default GregorianCalendar, so the current time in the JVM's default timezone.
		now = Values.literal(new GregorianCalendar());
	}

	@Override
	public Function initialize() {
		return new Now();
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		// The arguments are ignored because the arity given to the superclass is zero.
		return now;
	}
}

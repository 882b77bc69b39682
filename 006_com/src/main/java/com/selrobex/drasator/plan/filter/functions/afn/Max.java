/*
 * Returns whichever of two numeric literal arguments has the larger double value, under both the
 * XPath max name and the AFN max name.
 */
package com.selrobex.drasator.plan.filter.functions.afn;

import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Returns the larger of two numbers.
 * 
 */
@Singleton
public final class Max extends AbstractFunction implements Function {

	@Inject
	public Max() {
		super(2, XPathFunctions.ontology().max.stringValue(), AFN.NS + "max");
	}

	@Override
	protected final Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		// The arity is exactly 2, so both indexes exist by the time this runs.
		Literal aFirstArg = assertNumericLiteral(theArgs[0]);
		Literal aSecondArg = assertNumericLiteral(theArgs[1]);
		double aFirst = aFirstArg.doubleValue();
		double aSecond = aSecondArg.doubleValue();

		// Returns the original literal, so its datatype is kept; on a tie, such as 3 and 3.0, the
		// second argument is returned.
		return (aFirst > aSecond) ? aFirstArg : aSecondArg;
	}

}

/*
 * Computes e raised to an optional numeric argument, or returns the constant e when given none. It
 * answers to the XPath math exp name and to the AFN e name.
 */
package com.selrobex.drasator.plan.filter.functions.afn;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.google.common.collect.Range;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Returns the Euler's number, optionally raised to the first argument.
 *
 */
public final class E extends AbstractFunction {

	private static final Literal e = Values.literal(Math.E);

	protected E() {
		super(Range.closed(0, 1), XPathMathFunctions.ontology().exp.toString(), AFN.NS + "e");
	}

	@Override
	protected final Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		// Zero arguments is allowed by the range 0 to 1 and returns the prebuilt constant.
		if (theArgs.length == 0) {
			return e;
		}

		Literal aRight = assertNumericLiteral(theArgs[0]);
		try {
			// Example: an argument of 2 gives Math.pow(Math.E, 2.0), about 7.389, as a new
			// literal. A lexical form that doesn't parse raises NumberFormatException, which is
			// wrapped.
			return DrasatorValueFactory.instance().createLiteral(Math.pow(Math.E, aRight.doubleValue()));
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}
}

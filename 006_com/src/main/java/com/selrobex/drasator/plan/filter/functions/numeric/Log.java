/*
 * Computes the base-10 logarithm of one numeric literal, or its logarithm to any base when a
 * second literal is given, returning a double literal.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.google.common.collect.Range;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Returns the logarithm of the first argument either to base 10 by default or to the second argument, if present
 */
public final class Log extends AbstractFunction implements MathFunction {

	protected Log() {
		// One or two arguments are allowed, which is why internalEvaluate branches on the array
		// length.
		super(Range.closed(1,2),
				XPathMathFunctions.ontology().log10.stringValue(), LeviathanFunctions.ontology().log.stringValue());
	}

	@Override
	protected Value internalEvaluate(Value... theArgs)
			throws FunctionEvaluationException {
		try {
			Literal aArg = this.assertNumericLiteral(theArgs[0]);
			if (theArgs.length > 1) {
				Literal aArg2 = this.assertNumericLiteral(theArgs[1]);

				// Change of base: log10(8) / log10(2) is 0.903 / 0.301, giving 3. A base of 1
				// makes the divisor zero, giving an infinite or NaN double rather than an
				// exception.
				return DrasatorValueFactory.instance().createLiteral(Math.log10(aArg.doubleValue())/Math.log10(aArg2.doubleValue()));
			}

			return DrasatorValueFactory.instance().createLiteral(Math.log10(aArg.doubleValue()));
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}

    @Override
    public String getOpString() {
        return "log";
    }
}

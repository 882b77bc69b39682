/*
 * Returns the hyperbolic tangent of one numeric literal by applying Math.tanh to its double value.
 * No datatype filter is applied beyond assertNumericLiteral, and lexical parse failures become
 * FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Returns the hyperbolic tangent value of the argument as a double.
 *
 */
public final class Tanh extends AbstractFunction implements MathFunction {

	public Tanh() {
		super(1, new String[] { DrasatorFunctions.ontology().tanh.stringValue() });
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);

			// The output lies in [-1, 1]: 0 gives 0.0, 1 gives about 0.7616, and very large inputs
			// round to 1.0, while NaN stays NaN.
			return DrasatorValueFactory.instance().createLiteral(Math.tanh(aArg.doubleValue()));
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
		return "tanh";
	}
}

/*
 * Raises 10 to the power given by one numeric literal, using Math.pow on its double value, and
 * returns the double result. toString and getOpString both yield "ten".
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Returns the value of raising 10 to the power specified in the argument.
 *
 */
public final class Ten extends AbstractFunction implements MathFunction {

	public Ten() {
		super(1, new String[] { LeviathanFunctions.ontology().ten.stringValue() });
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {

		try {
			Literal aVal = assertNumericLiteral(theArgs[0]);
			// Any numeric datatype passes: 2 gives 100.0, -1 gives 0.1, and an exponent above
			// about 308 overflows to Infinity rather than throwing.
			return DrasatorValueFactory.instance().createLiteral(Math.pow(10, aVal.doubleValue()));
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}

	}

	@Override
	public String toString() {
		return "ten";
	}

	@Override
	public String getOpString() {
		return toString();
	}

}

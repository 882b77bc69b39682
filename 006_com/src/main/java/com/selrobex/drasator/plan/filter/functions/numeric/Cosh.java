/*
 * Computes the hyperbolic cosine of one numeric argument read as a double and returns an
 * xsd:double literal. Failures while reading the number become FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Returns the hyperbolic cosine of a value
 */
public final class Cosh extends AbstractFunction implements MathFunction {

	public Cosh() {
		// Takes one argument and is registered only under the Drasator cosh name.
		super(1, DrasatorFunctions.ontology().cosh.stringValue());

	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.plan.filter.functions.AbstractFunction#internalEvaluate(org.openrdf.model.Value[])
	 */
	@Override
	protected Value internalEvaluate(Value... theArgs)
			throws FunctionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);
			double aValue = aArg.doubleValue();
			// cosh is even and never below 1: 0 gives 1.0, and both 1 and -1 give about 1.5431.
			// Large inputs such as 1000 overflow to positive infinity.
			aValue = Math.cosh(aValue);

			Value aResult = DrasatorValueFactory.instance().createLiteral(aValue);
			return aResult;
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}

    public String getOpString() {
        // The label is fixed here and not taken from toString, which this class does not override.
        return "cosh";
    }

}

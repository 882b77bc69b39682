/*
 * Computes the cosecant, one divided by the sine of a numeric argument taken as radians. It
 * returns an xsd:double literal and is registered only under the Leviathan cosec name.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * The operation returns 1/sin(val)
 */
public class Cosec extends AbstractFunction implements MathFunction {

	public Cosec() {
		super(1, LeviathanFunctions.ontology().cosec.stringValue());

	}

	@Override
	public String toString() {
		return "cosec";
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
			// Floating-point division does not throw, so an argument of 0 gives a sine of 0.0 and
			// a result of positive infinity, not an exception.
			aValue = 1 / Math.sin(aValue);
			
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
        // The operator label is the same lower-case name that toString returns.
        return toString();
    }

}

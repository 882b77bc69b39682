/*
 * Raises Euler's number to the power of one numeric argument and returns the result as an
 * xsd:double literal. It is registered under the Leviathan e name.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * The operation returns e raised to the given value
 */
public class E extends AbstractFunction implements MathFunction {

	public E() {
		super(1, LeviathanFunctions.ontology().e.stringValue());
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);
			//get the value of Math.e, raised to the value
			final double E = Math.E;
			double aValue = aArg.doubleValue();
			// 0 gives 1.0, 1 gives 2.718281828459045 and -1 gives about 0.3679. Arguments above
			// about 709.78 overflow to positive infinity.
			aValue = Math.pow(E, aValue);
			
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

	@Override
	public String toString() {
		return "e";
	}

    public String getOpString() {
        // The operator label reuses toString, so both read e.
        return toString();
    }

}

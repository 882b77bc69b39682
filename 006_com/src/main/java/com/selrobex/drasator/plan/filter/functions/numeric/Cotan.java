/*
 * Computes the cotangent, one divided by the tangent of a numeric argument in radians. It returns
 * an xsd:double literal and is registered under the Leviathan cotan name.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * The operation returns 1/tan(val)
 */
public class Cotan extends AbstractFunction implements MathFunction {

	public Cotan() {
		super(1, LeviathanFunctions.ontology().cotan.stringValue());

	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);
			double aValue = aArg.doubleValue();
			// With an argument of 0 the tangent is 0.0, and the double division gives positive
			// infinity, not an ArithmeticException. An argument of π/4 gives about 1.0.
			aValue = 1 / Math.tan(aValue);
			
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
		return "cotan";
	}

    public String getOpString() {
        return toString();
    }

}

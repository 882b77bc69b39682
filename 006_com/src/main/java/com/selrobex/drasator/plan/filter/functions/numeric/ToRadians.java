/*
 * Converts one numeric literal from degrees to radians with Math.toRadians on its double value,
 * returning a double literal. It mirrors ToDegrees, and the two IRIs passed to the superclass come
 * from DrasatorFunctions and LeviathanFunctions.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.DrasatorFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Converts degrees to radians
 *
 */
public final class ToRadians extends AbstractFunction implements MathFunction {

	public ToRadians() {
		super(1, new String[] { DrasatorFunctions.ontology().toRadians.stringValue(), LeviathanFunctions.ontology().degrees_to_radians.stringValue() });
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);

			// The result is a double whatever the input datatype: an integer 180 gives about
			// 3.14159, and 90 gives about 1.5708. Lexical parse failures from doubleValue are
			// rethrown as FunctionEvaluationException.
			return DrasatorValueFactory.instance().createLiteral(Math.toRadians(aArg.doubleValue()));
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
		return "toRadians";
	}
}

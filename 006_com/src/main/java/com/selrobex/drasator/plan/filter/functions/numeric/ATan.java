/*
 * Computes the arc tangent of one numeric literal, in radians, under the XPath math URI only;
 * getOpString gives "atan".
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>A {@link MathFunction} which supports the XPath Math atan operator.</p>
 * 
 *
 */
public final class ATan extends AbstractFunction implements MathFunction {
	
	public ATan() {
		super(1, XPathMathFunctions.ontology().atan.stringValue());
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aArg = assertNumericLiteral(theArgs[0]);
			
			// Every double, including the infinities, has an arc tangent, so results stay between
			// -pi/2 and pi/2. For example, "1" gives about 0.7854.
			return DrasatorValueFactory.instance().createLiteral(Math.atan(aArg.doubleValue()));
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
		return "atan";
	}
}

/*
 * Computes the arc cosine of one numeric literal, in radians, and returns it as a double literal.
 * It is registered under both an XPath math URI and a Leviathan URI; getOpString gives "acos".
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>An {@link MathFunction} which supports the XPath Math acos operator.</p>
 * 
 *
 */
public final class ACos extends AbstractFunction implements MathFunction {

	public ACos() {
		super(1, XPathMathFunctions.ontology().acos.stringValue(),
		         LeviathanFunctions.ontology().aCos.stringValue());
	}

	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aArg = assertNumericLiteral(theArgs[0]);

			// The value is read as a double whatever its numeric datatype. Math.acos returns NaN
			// rather than throwing for inputs outside -1 to 1, so "2" yields NaN while "0.5"
			// yields about 1.0472.
			return DrasatorValueFactory.instance().createLiteral(Math.acos(aArg.doubleValue()));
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
		return "acos";
	}
}

/*
 * Computes the tangent of one numeric literal, read as radians, and returns it through the double
 * overload of createLiteral. The argument goes through assertNumericLiteral, and then only the
 * four datatypes integer, double, decimal and float reach Math.tan. A lexical form that fails to
 * parse is turned into FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Returns the tangent value of the argument in radians.
 *
 */
public final class Tan extends AbstractFunction implements MathFunction {

	public Tan() {
		super(1, new String[] { XPathMathFunctions.ontology().tan.stringValue(), SWRLB.ontology().tan.stringValue() });
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {

		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);
			URI aDatatype = aArg.getDatatype();
			// These are exact datatype matches, so any other datatype, derived integer types
			// included, falls to the throw below. For an integer 1 the result is tan(1.0), about
			// 1.557.
			if (aDatatype.equals(XMLSchema.INTEGER) || aDatatype.equals(XMLSchema.DOUBLE) || aDatatype.equals(XMLSchema.DECIMAL) || aDatatype.equals(XMLSchema.FLOAT)) {
				return DrasatorValueFactory.instance().createLiteral(Math.tan(aArg.doubleValue()));
			}

			throw new FunctionEvaluationException();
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
		return "tan";
	}
}

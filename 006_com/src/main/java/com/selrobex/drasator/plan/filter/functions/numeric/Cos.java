/*
 * Computes the cosine of one numeric argument taken as radians and always returns an xsd:double
 * literal. Only xsd:integer, xsd:double, xsd:decimal and xsd:float are accepted. Any other
 * datatype, parse error or arithmetic error ends in FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Returns the cosine of a value which is in radians
 */
public final class Cos extends AbstractFunction implements MathFunction {

	public Cos() {
		// The same function can be reached under the XPath math, SWRL builtin and Leviathan cos
		// names.
		super(1, XPathMathFunctions.ontology().cos.stringValue(),
		      SWRLB.ontology().cos.stringValue(),
		      LeviathanFunctions.ontology().cos.stringValue());
	}


	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);

			URI aDatatype = aArg.getDatatype();

			if (aDatatype.equals(XMLSchema.INTEGER)
			    || aDatatype.equals(XMLSchema.DOUBLE)
			    || aDatatype.equals(XMLSchema.DECIMAL)
			    || aDatatype.equals(XMLSchema.FLOAT)) {
				// Each accepted type is read as a double, so 0 gives 1.0 and the integer 3 gives
				// about -0.98999.
				Value aResult = DrasatorValueFactory.instance().createLiteral(Math.cos(aArg.doubleValue()));
				return aResult;
			}
			else {
				// Any datatype that passes the numeric check but is not one of the four above
				// fails here and is not converted.
				throw new FunctionEvaluationException();
			}
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}

    public String getOpString() {
        return "COS";
    }

}

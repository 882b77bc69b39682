/*
 * Rounds one numeric literal down to the nearest whole number. It branches on the XSD datatype to
 * choose how the value is read and what type the result carries. Number-format and arithmetic
 * failures are rethrown as FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import java.math.BigDecimal;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Returns the floor of a numeric value
 */

public final class Floor extends AbstractFunction implements MathFunction {

	public Floor() {
		// Registered under both the XPath floor name and the SWRL builtin floor name.
		super(1, XPathFunctions.ontology().floor.stringValue(),
		      SWRLB.ontology().term("floor").stringValue());
	}


	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
            Literal aArg = assertNumericLiteral(theArgs[0]);

            URI aDatatype = aArg.getDatatype();
            
            Value aResult = null;
            
            if (aDatatype.equals(XMLSchema.INTEGER)) {
                // An xsd:integer read as a long is already whole, so the floor leaves it unchanged
                // and typed xsd:integer.
                aResult = DrasatorValueFactory.instance().createLiteral((long)Math.floor(aArg.longValue()), XMLSchema.INTEGER);
            }
            else if (aDatatype.equals(XMLSchema.DOUBLE)) {
                // Math.floor rounds towards negative infinity, so -2.1 gives -3.0 and 2.9 gives
                // 2.0.
                aResult = DrasatorValueFactory.instance().createLiteral(Math.floor(aArg.doubleValue()));
            }
            else if (aDatatype.equals(XMLSchema.DECIMAL)) {
                // The decimal is floored through its double value and rebuilt with new BigDecimal,
                // so 2.7 gives 2 and -2.7 gives -3.
                aResult = DrasatorValueFactory.instance().createLiteral(new BigDecimal(Math.floor(aArg.decimalValue().doubleValue())));
            }
            else if (aDatatype.equals(XMLSchema.FLOAT)) {
                // The float is widened to double for Math.floor and narrowed back, so the result
                // stays a float literal.
                aResult = DrasatorValueFactory.instance().createLiteral((float) Math.floor(aArg.floatValue()));
            }
            else {
                // Any other numeric datatype is read as a long, and the result is typed
                // xsd:decimal.
                aResult = DrasatorValueFactory.instance().createLiteral((long)Math.floor(aArg.longValue()), XMLSchema.DECIMAL);
            }
                                  
            return aResult;
		}
		catch (NumberFormatException e) {
			throw new FunctionEvaluationException(e);
		}
		catch (ArithmeticException e) {
			throw new FunctionEvaluationException(e);
		}
	}

    public String toString() {
        return "FLOOR";
    }

    public String getOpString() {
        return "FLOOR";
    }

}

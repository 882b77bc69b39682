/*
 * Rounds one numeric literal up to the nearest whole number and keeps its XSD datatype when it is
 * one of the four main numeric types. The argument is first checked by the inherited
 * assertNumericLiteral. A branch on the datatype then decides how the value is read and how the
 * result literal is built. Number-format and arithmetic failures are rethrown as
 * FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Returns the ceiling of a numeric value
 */

public final class Ceil extends AbstractFunction implements MathFunction {

	public Ceil() {
		// Registers one argument under both the XPath ceil name and the SWRL builtin ceiling name,
		// so either name reaches this function.
		super(1, XPathFunctions.ontology().ceil.stringValue(),
		      SWRLB.ontology().term("ceiling").stringValue());
	}


	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
            Literal aArg = assertNumericLiteral(theArgs[0]);

            URI aDatatype = aArg.getDatatype();
            
            Value aResult = null;

            if (aDatatype.equals(XMLSchema.INTEGER)) {
                // An xsd:integer read as a long is already whole, so rounding up leaves it
                // unchanged: 7 stays 7 and stays typed xsd:integer.
                aResult = DrasatorValueFactory.instance().createLiteral((long)Math.ceil(aArg.longValue()), XMLSchema.INTEGER);
            }
            else if (aDatatype.equals(XMLSchema.DOUBLE)) {
                // Math.ceil rounds towards positive infinity, so -2.5 gives -2.0 and 2.1 gives 3.0
                // as a double literal.
                aResult = DrasatorValueFactory.instance().createLiteral(Math.ceil(aArg.doubleValue()));
            }
            else if (aDatatype.equals(XMLSchema.DECIMAL)) {
                // The decimal is rounded up directly as a BigDecimal; e.g. 2.1 gives 3 and
                // -2.7 gives -2.
                aResult = DrasatorValueFactory.instance().createLiteral(aArg.decimalValue().setScale(0, RoundingMode.CEILING));
            }
            else if (aDatatype.equals(XMLSchema.FLOAT)) {
                // The float is widened to double for Math.ceil and narrowed back, so 1.2f gives
                // 2.0f as a float literal.
                aResult = DrasatorValueFactory.instance().createLiteral((float) Math.ceil(aArg.floatValue()));
            }
            else {
                // Any other numeric datatype is read as a long, and the result is typed
                // xsd:decimal.
                aResult = DrasatorValueFactory.instance().createLiteral((long)Math.ceil(aArg.longValue()), XMLSchema.DECIMAL);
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
        return "CEIL";
    }

    public String getOpString() {
        return "CEIL";
    }

}

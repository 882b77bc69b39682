/*
 * Raises one numeric argument to the third power and picks exact or floating arithmetic by its
 * datatype, so the result keeps a matching type. Integers and decimals are cubed exactly, and
 * doubles and floats in floating point. Any other datatype is refused with
 * FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * The operation returns value cubed
 */
public class Cube extends AbstractFunction implements MathFunction {

	public Cube() {
		super(1, LeviathanFunctions.ontology().cube.stringValue());

	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);
			
			URI aDatatype = aArg.getDatatype();

			// xsd:integer and xsd:int are read as BigInteger and cubed exactly as xsd:integer, e.g. 3
			// gives 27.
			if (aDatatype.equals(XMLSchema.INTEGER)
			    || aDatatype.equals(XMLSchema.INT)) {
				BigInteger aValue = aArg.integerValue();
				// The BigInteger power is written out as a string and typed xsd:integer. An
				// xsd:int input therefore comes back as xsd:integer, with no fixed size limit on
				// the result.
				Value aResult = DrasatorValueFactory.instance().createLiteral(aValue.pow(3).toString(), XMLSchema.INTEGER);
				return aResult;
			}
			else if (aDatatype.equals(XMLSchema.DOUBLE)) {
				double aValue = aArg.doubleValue();
				Value aResult = DrasatorValueFactory.instance().createLiteral(Math.pow(aValue, 3));
				return aResult;
			}
			else if (aDatatype.equals(XMLSchema.DECIMAL)) {
				BigDecimal aValue = aArg.decimalValue();
				// BigDecimal multiplication is exact, so 1.5 gives 3.375, with three times the
				// input scale.
				Value aResult = DrasatorValueFactory.instance().createLiteral(aValue.multiply(aValue).multiply(aValue));
				return aResult;
			}
			else if (aDatatype.equals(XMLSchema.FLOAT)) {
				float aValue = aArg.floatValue();
				// Multiplying in float keeps single precision, so a large float such as 1e20f
				// overflows to infinity.
				Value aResult = DrasatorValueFactory.instance().createLiteral(aValue * aValue * aValue);
				return aResult;
			}
			else {
				// Any datatype that passes the numeric check but matches none of the branches
				// above ends here.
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

	@Override
	public String toString() {
		return "cube";
	}

    public String getOpString() {
        return toString();
    }

}

/*
 * Returns the absolute value of one numeric literal and is registered under an XPath URI and a
 * SWRL builtin URI. The kind of arithmetic is picked from the input's datatype, so integers and
 * decimals never pass through a double. Both toString and getOpString give "ABS".
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.DrasatorValueFactory;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * <p>A {@link MathFunction} which supports the XPath Math abs operator.</p>
 * 
 *
 */
public final class Abs extends AbstractFunction implements MathFunction {

	public Abs() {
		super(1, XPathFunctions.ontology().abs.stringValue(),
		         SWRLB.ontology().term("abs").stringValue());
	}
	
	@Override
	protected Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		try {
			final Literal aArg = assertNumericLiteral(theArgs[0]);

			final URI aDatatype = aArg.getDatatype();

			Value aResult = null;

			// Datatypes are compared exactly. An xsd:integer input takes the long branch, so "-7"
			// gives 7 typed xsd:integer. Any other datatype that passes the numeric check and is
			// not one of the four listed falls to the last branch.
			if (aDatatype.equals(XMLSchema.INTEGER)) {
				aResult = DrasatorValueFactory.instance().createLiteral(Math.abs(aArg.longValue()), XMLSchema.INTEGER);
			}
			else if (aDatatype.equals(XMLSchema.DOUBLE)) {
				aResult = DrasatorValueFactory.instance().createLiteral(Math.abs(aArg.doubleValue()));
			}
			else if (aDatatype.equals(XMLSchema.DECIMAL)) {
				// Uses BigDecimal.abs, so "-1.50" keeps its scale and gives 1.50 exactly.
				aResult = DrasatorValueFactory.instance().createLiteral(aArg.decimalValue().abs());
			}
			else if (aDatatype.equals(XMLSchema.FLOAT)) {
				aResult = DrasatorValueFactory.instance().createLiteral(Math.abs(aArg.floatValue()));
			}
			else {
				// The input is read as a long and the result is typed xsd:decimal, so such an
				// input "-3" comes back as 3 with datatype xsd:decimal.
				aResult = DrasatorValueFactory.instance().createLiteral(Math.abs(aArg.longValue()), XMLSchema.DECIMAL);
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

	@Override
	public String toString() {
		return "ABS";
	}

	@Override
	public String getOpString() {
		return toString();
	}
}

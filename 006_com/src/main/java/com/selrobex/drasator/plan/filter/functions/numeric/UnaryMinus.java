/*
 * Negates one numeric literal while keeping its datatype, choosing the arithmetic by exact
 * datatype: long for integer, double, BigDecimal for decimal, and float. Any datatype outside
 * those four ends in FunctionEvaluationException, as do lexical forms that fail to parse.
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
 * 
 * <p>Corresponds to the arithmetic unary minus operator. The operand must be numeric.</p>
 *
 */
public final class UnaryMinus extends AbstractFunction implements MathFunction {

	public UnaryMinus() {
		super(1, new String[] { XPathFunctions.ontology().unary_minus.stringValue(), SWRLB.ontology().term("unaryMinus").stringValue() });
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);
			URI aDatatype = aArg.getDatatype();
			Value aResult = null;

			// The integer value is read as a long, so a label beyond the long range fails to parse
			// and is rethrown by the NumberFormatException handler. The explicit datatype keeps
			// the result typed xsd:integer.
			if (aDatatype.equals(XMLSchema.INTEGER)) {
				aResult = DrasatorValueFactory.instance().createLiteral(aArg.longValue() * -1L, XMLSchema.INTEGER);
			}
			else if (aDatatype.equals(XMLSchema.DOUBLE)) {
				aResult = DrasatorValueFactory.instance().createLiteral(aArg.doubleValue() * -1);
			}
			else if (aDatatype.equals(XMLSchema.DECIMAL)) {
				// BigDecimal multiplication by -1 keeps the scale, so 2.50 becomes -2.50 rather
				// than -2.5.
				aResult = DrasatorValueFactory.instance().createLiteral(aArg.decimalValue().multiply(new BigDecimal("-1")));
			}
			else if (aDatatype.equals(XMLSchema.FLOAT)){
				aResult = DrasatorValueFactory.instance().createLiteral(aArg.floatValue() * -1);
			}
			else {
				// Numeric datatypes that are not matched exactly, such as derived integer types,
				// land here.
				throw new FunctionEvaluationException();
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
		return "unaryMinus";
	}

	@Override
	public String getOpString() {
		return "unaryMinus";
	}
}

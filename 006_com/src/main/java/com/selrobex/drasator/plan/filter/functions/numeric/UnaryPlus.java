/*
 * Acts as the identity on numeric literals: after assertNumericLiteral and a datatype check it
 * returns the argument object itself, so nothing is recomputed or reformatted. A datatype outside
 * the accepted set ends in FunctionEvaluationException.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.SWRLB;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

/**
 * Return the given numerical value.
 *
 */
public final class UnaryPlus extends AbstractFunction implements MathFunction {

	public UnaryPlus() {
		// Passes 1 and the unary plus IRIs from XPathFunctions and SWRLB to the superclass; the
		// SWRLB IRI is looked up by the term name "unaryPlus".
		super(1, new String[] { XPathFunctions.ontology().unary_plus.stringValue(), SWRLB.ontology().term("unaryPlus").stringValue() });
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		try {
			Literal aArg = assertNumericLiteral(theArgs[0]);
			URI aDatatype = aArg.getDatatype();

			// Every integer datatype passes, derived ones such as xsd:int included, as do double,
			// decimal and float.
			if (EvalUtil.isIntegerDatatype(aDatatype) || aDatatype.equals(XMLSchema.DOUBLE) || aDatatype.equals(XMLSchema.DECIMAL) || aDatatype.equals(XMLSchema.FLOAT)) {
				// Because the same literal is returned, its lexical form and datatype survive
				// unchanged: "007" typed xsd:integer comes back as "007", not "7". This differs
				// from UnaryMinus, which matches xsd:integer exactly and rebuilds its result.
				return aArg;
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
	public String toString() {
		return "unaryPlus";
	}

	@Override
	public String getOpString() {
		return "unaryPlus";
	}
}

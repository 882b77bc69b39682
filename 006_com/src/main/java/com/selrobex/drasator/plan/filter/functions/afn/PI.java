/*
 * Returns the constant pi as a literal, under the XPath math pi name and the AFN pi name; it takes
 * no arguments.
 */
package com.selrobex.drasator.plan.filter.functions.afn;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Returns the value of Pi
 *
 */
public final class PI extends AbstractFunction {
	
	/**
	 * Built once and returned on every call, since the result never depends on input.
	 */
	private static final Literal pi = Values.literal(Math.PI);

	protected PI() {
		super(0, XPathMathFunctions.ontology().pi.stringValue(), AFN.NS + "pi");
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws FunctionEvaluationException {
		return pi;
	}

}

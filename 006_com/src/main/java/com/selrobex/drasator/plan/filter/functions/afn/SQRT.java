/*
 * Returns the square root of one numeric literal argument, under the XPath math, AFN and Leviathan
 * sqrt names.
 */
package com.selrobex.drasator.plan.filter.functions.afn;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.FunctionEvaluationException;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * Returns the square root of a number.
 *
 */
@Singleton
public final class SQRT extends AbstractFunction implements Function {

	@Inject
	public SQRT() {
		// With three names, FunctionRegistry files this one instance three times unless another
		// function claims one of those names first.
		super(1, XPathMathFunctions.ontology().sqrt.stringValue(), AFN.NS + "sqrt", LeviathanFunctions.ontology().sqrt.stringValue());
	}

	@Override
	protected final Value internalEvaluate(final Value... theArgs) throws FunctionEvaluationException {
		Literal aFirstArg = assertNumericLiteral(theArgs[0]);
		double aFirst = aFirstArg.doubleValue();
		
		// The result comes from Values.literal on the double, not from the input literal: 16 gives
		// 4.0, and a negative input gives NaN from Math.sqrt.
		return Values.literal(Math.sqrt(aFirst));
	}
}

/*
 * Filter function that evaluates to the constant pi: every evaluation returns one literal built
 * from Math.PI, whatever arguments are given, while the remaining methods supply its operator
 * name, visitor dispatch and copying.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.plan.filter.ExpressionEvaluationException;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathMathFunctions;

import org.openrdf.model.Literal;
import org.openrdf.model.Value;

/**
 * <p>Represents the mathematical constant 'PI'.</p>   
  */
public final class PI extends AbstractFunction implements MathFunction {

	/**
	 * Built once when the class loads and shared, so evaluations allocate nothing.
	 */
	private static final Literal pi = Values.literal(Math.PI);

	protected PI() {
		// Passes 0 and two function IRIs, an XPath math one and an ARQ one, to the superclass.
		super(0, XPathMathFunctions.ontology().pi.stringValue(), "http://jena.hpl.hp.com/ARQ/function#pi");
	}

	/**
	 * Used by copy() to make a new instance from an existing one.
	 */
	public PI(PI theExpr) {
		super(theExpr);
	}

	@Override
	protected Value internalEvaluate(Value... theArgs) throws ExpressionEvaluationException {
		// Arguments are ignored.
		return pi;
	}

	@Override
	public String getOpString() {
		return "pi";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public PI copy() {
		return new PI(this);
	}

}

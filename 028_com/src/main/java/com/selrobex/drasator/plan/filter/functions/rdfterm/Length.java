/*
 * Computes the length of a string literal, a path or an array as an integer ValueOrError, and
 * returns Error for any other input. The argument must first pass assertLiteral. The branches are
 * then tried in order, with the string check first, so the first kind that matches decides which
 * length is measured.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * <p>Implementation of the SPARQL function:</p>
 * <p><code>Length(Node)</code>: returns the length of <code>Node</code> if it is a string literal, a path or an array. Otherwise, return an error</p>
 */
public final class Length extends AbstractFunction implements StringFunction {

	Length() {
		super(1, "length", "tag:drasator:api:length");
	}
	
	public Length(final Expression theArg) {
		this();
		
		setArgs(Lists.newArrayList(theArg));
	}
	
	private Length(Length theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		Value aArg = theValues[0];
		if (!assertLiteral(aArg)) {
			return ValueOrError.Error;
		}

		Literal aLit = (Literal) aArg;

		int aLen;
		if (EvalUtil.isStringLiteral(aLit)) {
			// String.length counts UTF-16 units: the label "abc" gives 3, while a single character
			// outside the Basic Multilingual Plane counts as 2.
			aLen = aLit.label().length();
		}
		else if (aLit instanceof PathLiteral) {
			// For a path, the result is whatever PathLiteral.length reports; Nodes uses the same
			// value and returns length + 1 nodes.
			aLen = ((PathLiteral) aLit).length();
		}
		else if (aLit instanceof ArrayLiteral) {
			aLen = ((ArrayLiteral) aLit).getValues().length;
		}
		else {
			return ValueOrError.Error;
		}

		return ValueOrError.Int.of(aLen);
	}
	
	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Length copy() {
		return new Length(this);
	}
}

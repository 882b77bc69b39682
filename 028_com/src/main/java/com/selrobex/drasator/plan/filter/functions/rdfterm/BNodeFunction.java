/*
 * Implements BNODE. With no argument it creates a fresh blank node; with one string literal it
 * creates a blank node whose identifier is that literal's label.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

public class BNodeFunction extends AbstractFunction implements RDFTermFunction {
	public BNodeFunction() {
		// Accepts zero or one argument.
		super(Range.closed(0, 1), "BNODE");
	}

	public BNodeFunction(Expression theArg) {
		this();
		setArgs(Lists.newArrayList(theArg));
	}

	private BNodeFunction(BNodeFunction theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theArgs) {
		// A null array and an empty one are treated the same.
		if (theArgs == null || theArgs.length == 0) {
			// if there are no arguments, we can always return a valid bnode
			return ValueOrError.General.of(Values.bnode());
		}

		// A non-string argument, such as an IRI or a number, gives an error instead of a blank
		// node.
		if (!assertStringLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}

		return ValueOrError.General.of(Values.bnode(((Literal)theArgs[0]).label()));
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(BNodeFunction.this);
	}

	@Override
	public BNodeFunction copy() {
		return new BNodeFunction(BNodeFunction.this);
	}
}

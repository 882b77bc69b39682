/*
 * Applies prefix plus to one numeric literal. It returns the literal unchanged when its datatype
 * is an integer type, double, decimal or float, and ValueOrError.Error otherwise. Nothing is
 * converted, so unlike UnaryMinus there is no exception handling.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.XPathFunctions;
import com.google.common.collect.Lists;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * <p>
 * Prefix sign (+) for numbers
 * </p>
 *
 */
public final class UnaryPlus extends AbstractFunction implements MathFunction {

	/**
	 * Constructs with no arguments
	 */
	public UnaryPlus() {
		super(1, XPathFunctions.unary_plus.toString(), "http://www.w3.org/2003/11/swrlb#unaryPlus");
	}

	/**
	 * Constructs with the given argument
	 */
	public UnaryPlus(final Expression theArg) {
		this();
		mArgs = Lists.newArrayList(theArg);
	}

	/**
	 * This copy constructor is public, so it can be called directly as well as through copy().
	 */
	public UnaryPlus(UnaryPlus theExpr) {
		super(theExpr);
	}

	/**
	 * Return the argument unchanged if it is numeric
	 */
	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		
		// The check runs before the cast below, so a value that is not a numeric literal returns
		// ValueOrError.Error instead of causing a ClassCastException.
		if (!assertNumericLiteral(theArgs[0])) {
			return ValueOrError.Error;
		}
		Literal aArg = (Literal) theArgs[0];

		// argument datatype
		Datatype aDatatype = aArg.datatype();

		// These four tests match the branches of UnaryMinus, and a numeric literal outside them is
		// rejected.
		if (EvalUtil.isIntegerDatatype(aDatatype) 
		    || aDatatype == Datatype.DOUBLE 
		    || aDatatype == Datatype.DECIMAL 
		    || aDatatype == Datatype.FLOAT) {
			// The same literal object is returned, so its exact datatype is kept: an integer-typed
			// input is not retyped to INTEGER as UnaryMinus does.
			return ValueOrError.General.of(aArg);
		}
		else {
			return ValueOrError.Error;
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

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public UnaryPlus copy() {
		return new UnaryPlus(this);
	}
}

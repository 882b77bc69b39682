/*
 * Answers whether the single argument is a Literal whose datatype is numeric and whose label also
 * reads as a valid number, and returns the result as a boolean ValueOrError. It is built either
 * bare or around one argument Expression, and copy() duplicates it through the private copy
 * constructor.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.google.common.collect.Lists;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

/**
 * A function which returns a boolean whether the value is a {@link Literal literal} with a numeric DataType and a valid numeric label
 */
public final class IsNumeric extends AbstractFunction implements RDFTermFunction {

	public IsNumeric() {
		super(1, "isNumeric");
	}

	public IsNumeric(final Expression theArg) {
		this();

		setArgs(Lists.newArrayList(theArg));
	}

	private IsNumeric(IsNumeric theExpr) {
		super(theExpr);
	}

	@Override
	protected ValueOrError internalEvaluate(Value... theValues) {
		com.drasator.stark.Value aValue = (Value) theValues[0];

		// Anything that isn't a Literal gives False rather than an error, and that includes null,
		// since instanceof is false for null.
		if (aValue instanceof Literal) {
			Literal aLiteral = (Literal) aValue;

			// A numeric datatype alone is not enough; the label must also pass
			// EvalUtil.isValidNumber.
			return ((EvalUtil.isNumericDatatype(aLiteral.datatype())) && (EvalUtil.isValidNumber(aLiteral.label()))) ? ValueOrError.Boolean.True : ValueOrError.Boolean.False;
		}
		else {
			return ValueOrError.Boolean.False;
		}
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public IsNumeric copy() {
		return new IsNumeric(this);
	}
}

/*
 * Returns the value of the first argument, in list order, whose evaluation is not an error, and
 * evaluates no further arguments. If every argument errs, the result is the shared error value.
 * The public list constructor rejects an empty list. The no-argument constructor builds an
 * instance with no arguments, whose evaluation goes straight to the error.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * A SPARQL-specific function to return the first argument that is non-error.
 */
public final class Coalesce extends AbstractExpression implements Function, AllowsUnboundVariables {
	public Coalesce() {
		super(Collections.emptyList());
	}

	public Coalesce(List<Expression> theArgs) {
		super(theArgs);

		Preconditions.checkArgument(theArgs.size() > 0, "Must have at least one argument to Coalesce");
	}

	protected Coalesce(Coalesce theProvider) {
		super(theProvider);
	}

	@Override
	public String toString() {
		return "Coalesce(" + Joiner.on(", ").join(getArgs()) + ")";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(ValueSolution theSoln) {
		// For arguments (error, 5, 7) the loop returns 5 and never evaluates the third argument.
		for (Expression aArg : getArgs()) {
			ValueOrError aValue = aArg.evaluate(theSoln);
			if (!aValue.isError()) {
				return aValue;
			}
		}

		return ValueOrError.Error;
	}

	@Override
	public String getName() {
		return "COALESCE";
	}

	@Override
	public List<String> getNames() {
		return Collections.singletonList(getName());
	}

	@Override
	public Coalesce copy() {
		return new Coalesce(this);
	}
}

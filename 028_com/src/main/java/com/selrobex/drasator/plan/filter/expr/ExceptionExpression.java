/*
 * An error expression whose evaluation never returns: each call throws the exception the stored
 * supplier builds, ignoring the value solution.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.function.Supplier;

public class ExceptionExpression extends ErrorExpression {

	private final Supplier<RuntimeException> mExceptionSupplier;

	public ExceptionExpression(Supplier<RuntimeException> theExceptionSupplier) {
		mExceptionSupplier = theExceptionSupplier;
	}

	@Override
	public ValueOrError evaluate(ValueSolution theValueSolution) {
		// The supplier is called on every evaluation; if it returns null, the throw raises a
		// NullPointerException instead.
		throw mExceptionSupplier.get();
	}

	@Override
	public String toString() {
		return "EvaluationError";
	}
}

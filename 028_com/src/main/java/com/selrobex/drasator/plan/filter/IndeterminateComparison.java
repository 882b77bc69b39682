/*
 * A single shared integer result that always reports an error and has no literal value.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

class IndeterminateComparison extends ValueOrError.Int {

	/**
	 * The stored 0 is never read as an order, because isError always returns true.
	 */
	private IndeterminateComparison() {
		super(0);
	}

	@Override
	public Literal value() {
		return null;
	}

	@Override
	public boolean isError() {
		return true;
	}

	@Override public String stringValue() {
		return "Indeterminate comparison result";
	}

	static final IndeterminateComparison Error = new IndeterminateComparison();
}

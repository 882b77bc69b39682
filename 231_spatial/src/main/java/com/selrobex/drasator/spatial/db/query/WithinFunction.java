package com.selrobex.drasator.spatial.db.query;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.spatial.Geosparql;
import com.google.common.collect.Range;
import com.drasator.stark.Value;

/**
 * A function implementation of geof:within
 */
public final class WithinFunction extends AbstractFunction implements UserDefinedFunction {

	/**
	 * Create a new WithinFunction.
	 */
	protected WithinFunction() {
		// The function accepts between 2 and 5 arguments inclusive; calls with fewer or more are
		// rejected by the argument-count range.
		super(Range.closed(2, 5), Geosparql.Functions.within.toString());
	}

	/**
	 * Copy the within function.
	 * @param theFunction the function to copy.
	 */
	protected WithinFunction(final WithinFunction theFunction) {
		super(theFunction);
	}

	@Override
	protected ValueOrError internalEvaluate(final Value... theArgs) {
		return ValueOrError.Error;
	}

	@Override
	public Function copy() {
		// The copy constructor duplicates this function's state.
		return new WithinFunction(this);
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
}

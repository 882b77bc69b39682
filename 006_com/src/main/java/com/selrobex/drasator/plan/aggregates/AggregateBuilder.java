package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.ValueProvider;

/**
 * <p>A builder which constructs aggregate expression instances</p>
 */
public interface AggregateBuilder<T extends AggregateFunction> {

	AggregateBuilder<T> expression(ValueProvider theExpression);

	AggregateBuilder<T> distinct(boolean theDistinct);

	/**
	 * Uses the expression and distinct flag set through the calls above.
	 */
	Aggregate<T> build();
}

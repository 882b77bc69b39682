package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.base.Supplier;

/**
 * <p>
 * A representation of an expression which aggregates over a number of values and produces a single
 * result.
 * </p>
 */
public interface Aggregate<T extends AggregateFunction> extends Supplier<T>, Copyable<Aggregate<T>> {

	/**
	 * Redeclared from Supplier so callers get the aggregate function type T directly.
	 */
	@Override
	T get();

	ValueProvider getExpression();

	boolean isDistinct();

	String getName();

	AggregateBuilder<T> toBuilder();
}

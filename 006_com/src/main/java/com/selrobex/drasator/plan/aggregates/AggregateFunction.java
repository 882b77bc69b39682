/*
 * Contract for an aggregate: apply is fed each solution in turn, and getValue reports the
 * accumulated result, with isDistinct and getExpression exposing its configuration.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.filter.ValueProvider;
import com.selrobex.drasator.plan.filter.ValueSolution;

import org.openrdf.model.Value;

/**
 * <p>
 * The base interface for defining aggregate functions
 * </p>
 */
public interface AggregateFunction extends Copyable<AggregateFunction> {

	boolean isDistinct();

	void apply(ValueSolution theValue);

	Value getValue();

	ValueProvider getExpression();
}

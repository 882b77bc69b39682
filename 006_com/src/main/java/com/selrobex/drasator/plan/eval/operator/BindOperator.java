/*
 * A single-input operator that binds variables, exposing a map from integer keys to value
 * providers.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.filter.ValueProvider;
import com.google.common.collect.ImmutableMap;

public interface BindOperator extends UnaryOperator, BindsVariables {

    public ImmutableMap<Integer, ValueProvider> getBindings();
}

/*
 * A single-input operator whose filter is given by a value provider.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.filter.ValueProvider;

public interface FilterOperator extends UnaryOperator {

    public ValueProvider getFilter();
}

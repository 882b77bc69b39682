package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.filter.Expression;
import com.google.common.collect.ImmutableMap;

/**
 * An unary operator which only adds new bindings to its rows.
 */
public interface BindOperator extends UnaryOperator, BindsVariables {

	/**
	 * Return the bindings this operator adds.
	 *
	 * @return the new bound variables in this operator
	 */
	ImmutableMap<Integer, Expression> getBindings();
}

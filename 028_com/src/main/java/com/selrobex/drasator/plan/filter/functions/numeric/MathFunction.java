package com.selrobex.drasator.plan.filter.functions.numeric;

import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * Interface for mathematical functions
 *
 */
public interface MathFunction extends Function {
	/**
	 * Returns the operator string of the function.
	 *
	 * @return The operator string of the function.
	 */
	String getOpString();
}

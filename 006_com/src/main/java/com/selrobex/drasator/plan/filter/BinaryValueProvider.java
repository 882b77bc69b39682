/*
 * Names the two operands of a binary operator by position, for reading and replacing each.
 */
package com.selrobex.drasator.plan.filter;

/**
 * <p>Interface for binary operators</p>
 *
 */
public interface BinaryValueProvider extends ValueProvider {


	void setFirstArg(ValueProvider theArg);

	void setSecondArg(ValueProvider theArg);

	ValueProvider getFirstArg();

	ValueProvider getSecondArg();
}

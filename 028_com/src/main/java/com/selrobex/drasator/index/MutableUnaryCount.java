package com.selrobex.drasator.index;

/**
 * The mutable version of {@link UnaryCount}.
 */
public interface MutableUnaryCount extends UnaryCount, MutableSupportsContext {

	void setX(long theX);

	void setCount(long theCount);
}

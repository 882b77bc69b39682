package com.selrobex.drasator.index;

/**
 * The mutable version of {@link BinaryCount}.
 */
public interface MutableBinaryCount extends BinaryCount, MutableSupportsContext {

	void setX(long theX);

	void setY(long theY);

	void setCount(long theCount);
}

package com.selrobex.common.memory;

/**
 * <p>
 * A type which can be used flyweight object for buffers packed in a block of memory
 * </p>
 */
public interface MemoryFlyweight extends Addressable {

	/**
	 * Repoints this object at another block, so one instance can read many packed records.
	 */
	void setAddress(final long theAddress);
}

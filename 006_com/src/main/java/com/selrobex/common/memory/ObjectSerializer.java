package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;

/**
 * <p>
 * A simple way of serializing an object, using the provided buffer,
 * for off-heap storage.
 * </p>
 *
 * @see OffHeapObjectArray
 */
public interface ObjectSerializer<T> {

	/**
	 * Does this serializer support reading and writing <code>null</code>?
	 *
	 * @return <code>true</code> if it does, <code>false</code> otherwise.
	 */
	boolean supportsNull();

	/**
	 * The amount of space used by each serialized object.
	 *
	 * @return the amount of memory used for each record
	 */
	long size();

	/**
	 * Read the items from the given buffer.
	 *
	 * @param theBuffer the buffer.
	 * @return the value that is on the buffer.
	 */
	T read(final LongByteBuffer theBuffer);

	/**
	 * Write the value to the buffer, assume there is already enough space remaining
	 * in the buffer according to #size()
	 *
	 * @param theValue  the value to write.
	 * @param theBuffer the buffer to write the value to.
	 */
	void write(final T theValue, final LongByteBuffer theBuffer);
}

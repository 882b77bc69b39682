package com.selrobex.tx.api.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * How values of type {@code T} are written to an output of type {@code O} and read back from an input of type {@code I}.
 * What {@link #writeTo} writes, {@link #readFrom} reads back as an equal value.
 */
public interface DataFormat<T, I extends DataInput, O extends DataOutput> {

	/**
	 * Write the value to the output.
	 */
	void writeTo(T theData, O theOutput) throws IOException;

	/**
	 * Read the next value from the input.
	 */
	T readFrom(I theInput) throws IOException;
}

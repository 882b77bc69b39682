package com.selrobex.common.io;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads a value from a {@link DataInput}, as the matching {@link DataOutputFunnel} wrote it.
 */
@FunctionalInterface
public interface DataInputProcessor<T, I extends DataInput> {

	T processInput(I theInput) throws IOException;
}

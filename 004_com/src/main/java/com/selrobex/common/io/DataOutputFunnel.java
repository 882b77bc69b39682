package com.selrobex.common.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes a value to a {@link DataOutput}, for the matching {@link DataInputProcessor} to read.
 */
@FunctionalInterface
public interface DataOutputFunnel<T, O extends DataOutput> {

	void funnel(T theValue, O theOutput) throws IOException;
}

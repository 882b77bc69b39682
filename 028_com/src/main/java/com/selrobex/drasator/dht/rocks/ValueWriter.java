package com.selrobex.drasator.dht.rocks;

import com.selrobex.common.io.ByteOutput;
import com.drasator.stark.Value;

import java.io.IOException;

/**
 * Implementations write a value with its long into a ByteOutput and return it.
 */
public interface ValueWriter {


	/**
	 * Writer to write body of value.
	 *
	 * @param theLong
	 * @param theValue
	 */
	public ByteOutput writeValue(long theLong, Value theValue) throws IOException;
}

/*
 * Skips one leading byte of the input, then reads a long and returns it as decimal text.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

class LongStringReader implements StringReader {

	@Override
	public String read(ByteReader theInput) throws IOException {
		theInput.readByte();
		return String.valueOf(theInput.readLong());
	}
}

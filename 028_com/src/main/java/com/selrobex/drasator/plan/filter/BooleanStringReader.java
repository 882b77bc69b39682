/*
 * Reads a serialized boolean and returns it as the text true or false.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

class BooleanStringReader implements StringReader {
	@Override
	public String read(ByteReader theInput) throws IOException {
		// The size byte is consumed so that the next read starts at the value.
		theInput.readByte(); // Boolean size
		return String.valueOf(theInput.readBoolean());
	}
}

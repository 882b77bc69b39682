/*
 * Discards one leading byte, then reads an int and returns its decimal text.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

class IntegerStringReader implements StringReader {

	@Override
	public String read(ByteReader theInput) throws IOException {
		theInput.readByte();
		return String.valueOf(theInput.readInt());
	}

}

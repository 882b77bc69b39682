/*
 * Decodes a value's string form from a byte input.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

interface StringReader {

	String read(ByteReader theInput) throws IOException;
}

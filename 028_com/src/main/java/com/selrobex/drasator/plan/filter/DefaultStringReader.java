/*
 * Reads a serialized value as text: the leading type byte is discarded and the string that follows
 * is returned.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

class DefaultStringReader implements StringReader {

    @Override
    public String read(final ByteReader theInput) throws IOException {
        // skip the type byte
        theInput.readByte();
        return theInput.readString();
    }
}

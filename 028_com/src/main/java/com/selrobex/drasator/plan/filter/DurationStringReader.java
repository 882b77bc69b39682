/*
 * Reads serialized text the same way as DefaultStringReader: the leading type byte is skipped and
 * the following string is returned.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

class DurationStringReader implements StringReader {

    @Override
    public String read(final ByteReader theInput) throws IOException {
        // skip the type byte
        theInput.readByte();
        return theInput.readString();
    }
}

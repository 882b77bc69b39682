/*
 * Turns a serialized double into text: after the type byte, the double is read and formatted by
 * String.valueOf, so 1e10 gives "1.0E10".
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

class DoubleStringReader implements StringReader {

        @Override
        public String read(final ByteReader theInput) throws IOException {
            // skip the type byte
            theInput.readByte();
            return String.valueOf(theInput.readDouble());
        }
}

/*
 * Checked exception for decoding failures. A cause-only construction borrows the cause's message,
 * or its toString when null, and unknownDatatype names the offending code, so 7 gives "Unknown or
 * unsupported datatype (7) for this codec".
 */
package com.selrobex.common.protocols;

public final class DecodingException extends Exception {

    public DecodingException(final String theMessage) {
        super(theMessage);
    }

    public DecodingException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }

    public DecodingException(final Throwable theCause) {
        super(theCause.getMessage() != null ? theCause.getMessage() : theCause.toString(), theCause);
    }

    public static DecodingException unknownDatatype(final int theValue) {
        return new DecodingException(String.format("Unknown or unsupported datatype (%s) for this codec", theValue));
    }

}

package com.drasator.stark.io;

/**
 * A literal's label is not valid for its datatype or language.
 */
public class InvalidLiteral extends RuntimeException {

    public InvalidLiteral(final String theMessage) {
        super(theMessage);
    }

    public InvalidLiteral(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
